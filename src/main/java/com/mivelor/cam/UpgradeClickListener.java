/*
 * Click handler for the pro shop's button: it reads key_use_google from the app's private prefs
 * (true when unset), stores the opposite, then restyles the clicked view to match the new value.
 */
package com.mivelor.cam;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

/**
 * The pro shop's button (ProShopView): flips key_use_google and shows the new state on the button, as
 * ProShopView.onCreate does.
 */
public class UpgradeClickListener implements View.OnClickListener {

    private Activity activity;

    public UpgradeClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.key_prefs), Context.MODE_PRIVATE);
        // Unset counts as true, so the first click stores false and the button shows ENABLED.
        boolean useGoogle = !prefs.getBoolean(activity.getString(R.string.key_use_google), true);
        // commit writes synchronously, so the value is on disk before the button is redrawn.
        prefs.edit().putBoolean(activity.getString(R.string.key_use_google), useGoogle).commit();
        // The clicked view must be a Button, or this cast throws ClassCastException.
        Button button = (Button) view;
        if (useGoogle) {
            button.setBackgroundResource(R.drawable.button_disabled);
            button.setText("DISABLED");
        } else {
            button.setBackgroundResource(R.drawable.button_enabled);
            button.setText("ENABLED");
        }
    }
}
