package com.mivelor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small counter badge drawn over a target view. The target is wrapped in a FrameLayout that
 * takes its place (and its layout params) in the parent, and the badge sits in a corner of it.
 * Hidden until show() is called.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(background);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout container = new FrameLayout(context);
        // The target fills the container, which takes the target's place, so the badge's corner
        // is the target's corner.
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(container, index, targetParams);
    }

    /**
     * 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre.
     */
    public void setBadgePosition(int position) {
        int gravity;
        switch (position) {
            case 1:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case 3:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 4:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case 5:
                gravity = Gravity.CENTER;
                break;
            default:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
