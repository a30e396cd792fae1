package com.mivelor.cam.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shown by CamView when the camera's trial hours are used up. It offers three ways on and leaves
 * each to the listener: upgrade (option1), ask for more hours by e-mail (option2), or watch a
 * rewarded video (option3). It grants nothing itself.
 */
public class OutOfTrialFragment extends Fragment {

    public interface OutOfTrialListener {
        void option1();

        void option2();

        void option3();
    }

    private OutOfTrialListener listener;

    public OutOfTrialFragment() {
    }

    public void setListener(OutOfTrialListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        // Covers the stopped camera screen and keeps touches from reaching it.
        panel.setClickable(true);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(getContext());
        message.setText("Your camera hours have run out.");
        message.setTextColor(Color.BLACK);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        panel.addView(message);

        addOption(panel, "Upgrade", new Runnable() {
            @Override
            public void run() {
                listener.option1();
            }
        });
        addOption(panel, "Ask for more hours by e-mail", new Runnable() {
            @Override
            public void run() {
                listener.option2();
            }
        });
        addOption(panel, "Watch a video for more hours", new Runnable() {
            @Override
            public void run() {
                listener.option3();
            }
        });
        return panel;
    }

    private void addOption(LinearLayout panel, String text, final Runnable option) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    option.run();
                }
            }
        });
        panel.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
