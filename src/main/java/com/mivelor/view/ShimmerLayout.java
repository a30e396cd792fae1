/*
 * Pulses the layout's alpha between 1 and 0.4 with one repeating animator, created on start and
 * dropped on stop.
 */
package com.mivelor.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Placeholder shown while content loads: its children pulse (fade in and out) between
 * startShimmerAnimation() and stopShimmerAnimation().
 */
public class ShimmerLayout extends FrameLayout {

    private ObjectAnimator animator;

    public ShimmerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startShimmerAnimation() {
        // A second start while running is ignored, so two animators never fight over alpha.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f);
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    public void stopShimmerAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Cancelling leaves alpha wherever the pulse stopped, so it is reset to fully opaque.
        setAlpha(1f);
    }
}
