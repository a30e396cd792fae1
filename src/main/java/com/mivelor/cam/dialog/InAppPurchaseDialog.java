/*
 * Shows an upgrade dialog whose single button opens an email composer prefilled with a purchase
 * request. onCreateView fetches the app preferences from the application's component holder and
 * reads the encoded user ID once, and the click handler builds a mailto URI from that ID. onResume
 * then sizes the window to 90% of the display width. getActivationResult exposes a completion
 * stream backed by a subject held by this dialog.
 */
package com.mivelor.cam.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.util.DimensionUtil;
import com.mivelor.util.EncryptUtil;

import io.reactivex.Completable;
import io.reactivex.subjects.CompletableSubject;

public class InAppPurchaseDialog extends DialogFragment {

    private static final int LAYOUT = R.layout.dialog_in_app_purchase;
    private AppPrefs appPrefs;
    /**
     * Exposed only through getActivationResult as a plain Completable, so subscribers can listen
     * but cannot complete it themselves.
     */
    private CompletableSubject activatedOb = CompletableSubject.create();

    @Override
    public void onResume() {
        super.onResume();
        // Widen the dialog to 90% of the display width, keeping its other window attributes
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        // Example: a 1080 px wide display gives a 972 px wide dialog, and the height follows the
        // content.
        params.width = (int) (DimensionUtil.getDisplayWidthPixels() * 0.9);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    public Completable getActivationResult() {
        return activatedOb.hide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = MyApplication.getInstance().appComponents.appPrefs;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(LAYOUT, container, false);
        Button sendRequestButton = (Button) view.findViewById(R.id.btn_send_pr);
        final String activeUserName = appPrefs.getEncodedUserID();
        // A null transformation shows the label exactly as written, instead of the upper-case form
        // buttons can apply by default.
        sendRequestButton.setTransformationMethod(null);
        sendRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty ID nothing is sent and the tap has no effect.
                if (!activeUserName.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    String sendEmail = Uri.encode("support@company.example");
                    String subject = Uri.encode(getString(R.string.upgrade_purchase_request));
                    String subject2 = getString(R.string.order_serial_number);
                    // The subject and body are each URI-encoded so spaces and newlines survive
                    // inside the mailto query. The body is the serial-number label, a newline, the
                    // ID text before its first newline, a colon, and the checksum of the whole ID.
                    intent.setData(Uri.parse("mailto:" + sendEmail + "?subject=" + subject + "&body=" + Uri.encode(subject2 + "\n" + activeUserName.substring(0, activeUserName.indexOf('\n')) + ":" + EncryptUtil.getCheckSum(activeUserName))));
                    // A chooser lets the user pick the email app for this send.
                    startActivity(Intent.createChooser(intent, "Send email"));
                }
            }
        });

        return view;
    }
}
