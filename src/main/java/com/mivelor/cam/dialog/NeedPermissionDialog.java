/*
 * Tells the user a permission is needed and offers retry or cancel. newInstance wraps the
 * requested Permission with Parceler into the arguments, and onCreateView unwraps it to pick the
 * message. Retry dismisses the dialog and then calls tryAgain on the listener set through
 * setListener, while cancel only dismisses. Back press and outside touches cannot close it.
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

import org.parceler.Parcel;
import org.parceler.Parcels;

/**
 * This dialog has cancel and retry
 */
public class NeedPermissionDialog extends DialogFragment {

    private static final int LAYOUT = R.layout.dialog_need_permission;
    private static final String EXTRA_PERMISSION = "EXTRA_PERMISSION";
    /**
     * Not saved in the arguments, so after the framework recreates the fragment it is null and
     * retry then only dismisses.
     */
    private NeedPermissionListener listener;

    public static NeedPermissionDialog newInstance(NeedPermissionDialog.Permission permission) {
        NeedPermissionDialog fragment = new NeedPermissionDialog();
        Bundle args = new Bundle();
        // Parcels.wrap gives the NeedPermissionDialog$Permission$$Parcelable wrapper that
        // putParcelable needs, since the enum itself is not Parcelable.
        args.putParcelable(EXTRA_PERMISSION, Parcels.wrap(permission));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface NeedPermissionListener {
        void tryAgain();
    }

    public void setListener(NeedPermissionListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(LAYOUT, container, false);
        TextView descriptionTextView = view.findViewById(R.id.TextView_description);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        Button retryButton = view.findViewById(R.id.retryButton);
        Bundle args = getArguments();
        // Any value other than REQUEST_STORAGE_PERMISSION selects the camera-permission text.
        if ((Permission) Parcels.unwrap(args.getParcelable(EXTRA_PERMISSION)) == Permission.REQUEST_STORAGE_PERMISSION) {
            descriptionTextView.setText(R.string.need_storage_permission);
        } else {
            descriptionTextView.setText(R.string.need_camera_permission);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the listener call, so tryAgain runs with this dialog already
                // closing.
                NeedPermissionDialog.this.dismiss();
                if (listener != null) {
                    listener.tryAgain();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NeedPermissionDialog.this.dismiss();
            }
        });

        setCancelable(false);
        return view;
    }


    @Parcel
    public enum Permission {
        REQUEST_STORAGE_PERMISSION,
        REQUEST_CAMERA_PERMISSION,
        REQUEST_AUDIO_PERMISSION,
    }
}
