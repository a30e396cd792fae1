package com.mivelor.cam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivelor.cam.R;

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
        View view = inflater.inflate(R.layout.fragment_out_of_trial, container, false);
        view.findViewById(R.id.option1).setOnClickListener(v -> {
            if (listener != null) listener.option1();
        });
        view.findViewById(R.id.option2).setOnClickListener(v -> {
            if (listener != null) listener.option2();
        });
        view.findViewById(R.id.option3).setOnClickListener(v -> {
            if (listener != null) listener.option3();
        });
        return view;
    }
}
