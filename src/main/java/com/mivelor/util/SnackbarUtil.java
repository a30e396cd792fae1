package com.mivelor.util;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtil {

    /**
     * @param duration a Snackbar duration, e.g. Snackbar.LENGTH_LONG
     * @param actionTextRes the action's label, or 0 for no action
     */
    public static void showSnackbar(View anchor, int textRes, int duration, int actionTextRes,
                                    View.OnClickListener action, Context context) {
        Snackbar snackbar = Snackbar.make(anchor, context.getString(textRes), duration);
        if (actionTextRes != 0) {
            snackbar.setAction(context.getString(actionTextRes), action);
        }
        snackbar.show();
    }
}
