/*
 * Shows a two-way voice dialog with a message and a microphone icon. Like the progress dialog, it
 * is built through chained show overloads that end in the six-argument one. After it is shown,
 * SetMessage and SetImage change the text, its color and the icon in place, so the caller can
 * update one open dialog instead of opening a new one.
 */
package com.mivelor.cam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelor.cam.R;

public class MyVoiceDialog extends Dialog {

    public MyVoiceDialog(Context context) {
        super(context, R.style.NewDialog);
    }

    /**
     * static method to show dialog
     */
    public static MyVoiceDialog show(Context context, CharSequence title, CharSequence message, boolean cancelable) {
        return MyVoiceDialog.show(context, title, message, false, cancelable);
    }

    /**
     * static method to show dialog
     */
    public static MyVoiceDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return MyVoiceDialog.show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * static method to show dialog
     */
    public static MyVoiceDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // This path has no BadTokenException handling, so a failure to show it on a closed window
        // is thrown to the caller.
        MyVoiceDialog mDialog = new MyVoiceDialog(context);
        mDialog.setContentView(R.layout.dialog_twoway_voice);
        TextView msgView = mDialog.findViewById(R.id.cvdTextView);
        mDialog.setTitle(title);
        mDialog.setCancelable(cancelable);
        mDialog.setOnCancelListener(cancelListener);
        msgView.setText(message);
        mDialog.show();
        return mDialog;
    }

    /**
     * Looks the view up again on each call, which works once the layout is set, as show does.
     * color is a packed ARGB color int, not a resource ID.
     */
    public void SetMessage(CharSequence message, int color) {
        TextView msgView = findViewById(R.id.cvdTextView);
        msgView.setText(message);
        msgView.setTextColor(color);
    }

    /**
     * The icon view is looked up in the same layout that show sets, so this is meant to be called
     * after show.
     */
    public void SetImage(Drawable icon) {
        ImageView iconV = findViewById(R.id.microphone_icon);
        iconV.setImageDrawable(icon);
    }
}
