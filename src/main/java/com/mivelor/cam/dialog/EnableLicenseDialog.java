/*
 * Asks the user to confirm enabling a license, showing a description passed in at creation, and
 * reports the answer to a listener. newInstance stores the description in the fragment arguments,
 * and onCreateView reads it back into the text view. Each button dismisses the dialog and then
 * calls onOk or onCancel on the listener given through setListener. The dialog cannot be cancelled
 * by back press or outside touch, so the answer always comes from one of the two buttons.
 */
package com.mivelor.cam.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mivelor.cam.R;

/**
 * This dialog has ok and cancel
 */
public class EnableLicenseDialog extends DialogFragment {

    private static final int LAYOUT = R.layout.dialog_enable_license;
    private static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
    /**
     * Held only in this instance, not in the arguments, so a fragment the framework recreates
     * starts with it null and both buttons then only dismiss.
     */
    private EnableLicenseListener listener;

    public static EnableLicenseDialog newInstance(String description) {
        EnableLicenseDialog fragment = new EnableLicenseDialog();
        Bundle args = new Bundle();
        // Kept in the arguments bundle so the text is still there when the framework recreates the
        // fragment.
        args.putString(EXTRA_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface EnableLicenseListener {
        void onOk();

        void onCancel();
    }

    public void setListener(EnableLicenseListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Dropping the title must happen before the dialog window gets its content, which is
            // why it is done at the start of onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        final String description = getArguments().getString(EXTRA_DESCRIPTION);

        View view = inflater.inflate(LAYOUT, container, false);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.TextView_description);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        Button okButton = (Button) view.findViewById(R.id.okButton);

        descriptionTextView.setText(description);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss runs before the listener call, so onOk sees the dialog already closing.
                dismiss();
                if (listener != null) {
                    listener.onOk();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        setCancelable(false);
        return view;
    }
}
