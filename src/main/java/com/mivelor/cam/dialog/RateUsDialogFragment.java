/*
 * Asks the user for a star rating and reports it. The listener is taken from the context the
 * fragment attaches to, when that context implements RateUsDialogListener, so the hosting activity
 * receives the result without a setter. Submit passes the selected star count to onFinishDialog,
 * Not now calls onNotNow, and both then dismiss.
 */
package com.mivelor.cam.dialog;

import android.app.Dialog;
import android.content.Context;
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
import com.mivelor.view.StarRatingView;

public class RateUsDialogFragment extends DialogFragment {

    private static final int LAYOUT = R.layout.dialog_fragment_rate_us;
    private RateUsDialogListener listener;

    /**
     * The empty public constructor lets the framework recreate the fragment; the listener is then
     * picked up again in onAttach.
     */
    public RateUsDialogFragment() {
    }

    public interface RateUsDialogListener {
        void onFinishDialog(int rating);

        void onNotNow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RateUsDialogListener) {
            // If the context does not implement the interface, listener stays null and both
            // buttons only dismiss.
            listener = (RateUsDialogListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(LAYOUT, container, false);
        final StarRatingView starRatingView = view.findViewById(R.id.StarRatingView);
        TextView titleTextView = view.findViewById(R.id.TextView_rate_us_title);
        titleTextView.setText(getString(R.string.rate_us_title));

        final Button submitButton = view.findViewById(R.id.Button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The rating is read from the star view at click time, so it reflects the last
                    // selection before submit.
                    listener.onFinishDialog(starRatingView.getStarsSelected());
                }
                dismiss();
            }
        });

        Button notNowButton = view.findViewById(R.id.Button_notNow);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the choice before dismissing, the same order as submit.
                    listener.onNotNow();
                }
                dismiss();
            }
        });

        return view;
    }
}
