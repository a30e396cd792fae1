/*
 * Shows a progress dialog in the NewDialog style with the custom_progress_dialog layout; the two
 * shorter show overloads delegate to the full one.
 */
package com.mivelor.cam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.TextView;

public class MyProgressDialog extends Dialog {

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean cancelable) {
		return show(context, title, message, false, cancelable);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		try {
			dialog.setContentView(R.layout.custom_progress_dialog);
			TextView text = dialog.findViewById(R.id.cvdTextView);
			// The title goes to the dialog's own title and the message to the layout's text view.
			dialog.setTitle(title);

			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			text.setText(message);

			// If the window can't be added, as when the context's activity has gone,
			// BadTokenException is caught and the unshown dialog is still returned, so callers
			// always get a dialog object.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {

		}

		return dialog;
	}

	public MyProgressDialog(Context context) {
		super(context, R.style.NewDialog);
	}

}
