package com.mivelor.cam;

import android.app.Activity;
import android.view.View;

/**
 * The quick guide's start button: the guide is done, so its screen closes.
 */
public class StartClickListener implements View.OnClickListener {

    private Activity activity;

    public StartClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
