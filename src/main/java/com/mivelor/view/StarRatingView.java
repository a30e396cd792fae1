package com.mivelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.mivelor.cam.R;

public class StarRatingView extends LinearLayout {

    private static final int LAYOUT = R.layout.star_image_view;
    private static final int TOTAL_STARS = 5;
    private ImageView[] stars = new ImageView[TOTAL_STARS];
    /**
     * Zero until a star is tapped, then the 1-based number of the star last clicked.
     */
    private int starsSelected;

    public StarRatingView(Context context) {
        super(context);
        init();
    }

    public StarRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Shared by all three constructors; the layout must be inflated and attached to this view
     * before findViewById can find the star ids.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LAYOUT, this,  true);
        initStar(1, R.id.ImageView_star1);
        initStar(2, R.id.ImageView_star2);
        initStar(3, R.id.ImageView_star3);
        initStar(4, R.id.ImageView_star4);
        initStar(5, R.id.ImageView_star5);
    }

    /**
     * Star numbers are 1-based, so star 1 fills slot 0; the final parameter is captured by the
     * click listener.
     */
    private void initStar(final int star, int res) {
        stars[star - 1] = findViewById(res);
        stars[star - 1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarSelected(star);
            }
        });
    }

    /**
     * Redraws every star on each click, so picking a lower number clears the higher ones.
     */
    private void onStarSelected(int star){
        for (int i = 0; i < TOTAL_STARS; i++) {
            // With star 3, indexes 0 to 2 get star and indexes 3 and 4 get icon_star.
            int drawable = (i + 1 <= star) ? R.drawable.star : R.drawable.icon_star;
            stars[i].setImageDrawable(ContextCompat.getDrawable(getContext() ,drawable));
        }
        starsSelected = star;
    }

    /**
     * Returns 0 if no star has been tapped yet.
     */
    public int getStarsSelected() {
        return starsSelected;
    }
}
