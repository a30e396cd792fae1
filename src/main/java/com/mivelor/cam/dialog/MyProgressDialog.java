/*
 * Shows a progress dialog with a message in a custom layout and style. The shorter show overloads
 * fill in defaults (not indeterminate, no cancel listener) and end in the six-argument one. That
 * overload builds, configures and shows the dialog, then returns it so the caller can dismiss it
 * later.
 */
package com.mivelor.cam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivelor.cam.R;

public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context, R.style.NewDialog);
    }

    /**
     * static method to show dialog
     */
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean cancelable) {
        return MyProgressDialog.show(context, title, message, false, cancelable);
    }

    /**
     * static method to show dialog
     */
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return MyProgressDialog.show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * static method to show dialog
     */
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        MyProgressDialog mDialog = new MyProgressDialog(context);
        // Every step from setting the content to show sits inside the try, so a BadTokenException
        // at any step skips the rest, and the caller still gets an instance back instead of a
        // crash.
        try {
            mDialog.setContentView(R.layout.dialog_login_progress);
            // The message view comes from the layout set just above, so setContentView has to run
            // first for this lookup to find it.
            TextView msgView = mDialog.findViewById(R.id.cvdTextView);
            mDialog.setTitle(title);
            mDialog.setCancelable(cancelable);
            mDialog.setOnCancelListener(cancelListener);
            msgView.setText(message);
            mDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // the window is gone; the dialog is returned without being shown
        }
        return mDialog;
    }
}
