/*
 * Shows a non-cancelable dialog while all files are deleted. The caller hands in the Disposable of
 * the running work through setDisposable, and the cancel button disposes it before closing, so the
 * work stops together with the dialog.
 */
package com.mivelor.cam.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mivelor.cam.R;

import io.reactivex.disposables.Disposable;

public class DeleteAllFilesDialog extends DialogFragment {

    private static final int LAYOUT = R.layout.dialog_delete_all;

    /**
     * Set from outside after the dialog is created and null until then; in that case cancel just
     * dismisses.
     */
    private Disposable disposable;

    public static DeleteAllFilesDialog newInstance() {
        return new DeleteAllFilesDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.menu_delete_all);
        View v = inflater.inflate(LAYOUT, container, false);
        // Back press and outside taps cannot close the dialog, which leaves the cancel button,
        // with its dispose step, as the user's way to close it.
        setCancelable(false);

        v.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disposable != null) {
                    disposable.dispose();
                }
                dismiss();
            }
        });
        return v;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }
}
