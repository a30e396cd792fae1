/*
 * Each instance shows one onboarding page, chosen by an index argument set through newInstance:
 * index 0 and 1 only inflate layouts, and any other index yields a null view. Page 2 lets the user
 * choose between the camera role and the viewer role, with isUser true meaning viewer. The chosen
 * role drives the button visuals and whether camera and audio permission is needed before sign-in.
 * After one tap starts the OAuth flow in OnBoardingActivity, further taps are ignored until
 * enableSignInButton re-arms the isSignInEnabled guard.
 */
package com.mivelor.cam.fragment;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.SignInButton;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.OnBoardingActivity;
import com.mivelor.cam.R;
import com.mivelor.cam.common.WebActivity;
import com.mivelor.cam.dialog.NeedPermissionDialog;
import com.mivelor.util.PermissionUtil;

public class OnBoardingFragment extends Fragment {

    public static final String ARG_INDEX = "INDEX";
    private OnBoardingActivity onBoardingActivity;
    /**
     * One-shot guard that is cleared when OAuth starts, so repeated taps cannot launch the flow
     * twice.
     */
    private boolean isSignInEnabled = true;

    public static final OnBoardingFragment newInstance(int index)
    {
        OnBoardingFragment f = new OnBoardingFragment();
        // Bundle sized for its single entry, the page index.
        Bundle bdl = new Bundle(1);
        bdl.putInt(ARG_INDEX,index);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnBoardingActivity) {
            onBoardingActivity = (OnBoardingActivity) context;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Expects the arguments bundle from newInstance, since getArguments is dereferenced
        // directly.
        int index = getArguments().getInt(ARG_INDEX);
        View view = null;
        switch (index){
            case 0:
                view = inflater.inflate(R.layout.fragment_onboarding_step1, container,false);
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_onboarding_step2, container,false);
                break;
            case 2:
                view = inflater.inflate(R.layout.fragment_onboarding_step3, container,false);
                Button cameraButton = view.findViewById(R.id.camera_device);
                // A null transformation method shows the label exactly as written instead of using
                // the button's default text transformation.
                cameraButton.setTransformationMethod(null);
                Button viewerButton = view.findViewById(R.id.viewer_device);
                viewerButton.setTransformationMethod(null);

                Drawable cameraYes = getResources().getDrawable(R.drawable.camera_yes);
                // setCompoundDrawables draws nothing without bounds, so each icon's bounds are set
                // to its intrinsic size here.
                cameraYes.setBounds( 0, 0, cameraYes.getIntrinsicWidth(), cameraYes.getIntrinsicHeight() );
                Drawable cameraNo = getResources().getDrawable(R.drawable.camera_no);
                cameraNo.setBounds( 0, 0, cameraNo.getIntrinsicWidth(), cameraNo.getIntrinsicHeight() );

                Drawable viewerYes = getResources().getDrawable(R.drawable.viewer_yes);
                viewerYes.setBounds( 0, 0, viewerYes.getIntrinsicWidth(), viewerYes.getIntrinsicHeight());

                Drawable viewerNo = getResources().getDrawable(R.drawable.viewer_no);
                viewerNo.setBounds( 0, 0, viewerNo.getIntrinsicWidth(), viewerNo.getIntrinsicHeight());

                // Renders the current role on (re)creation: the chosen role's button gets the
                // "yes" icon and the enabled background, and the other button is shown as
                // disabled.
                if(isUser) {
                    cameraButton.setCompoundDrawables(null, null, null, cameraNo);
                    cameraButton.setBackgroundResource(R.drawable.button_signin_disable);
                    viewerButton.setCompoundDrawables(null, null, null, viewerYes);
                    viewerButton.setBackgroundResource(R.drawable.button_signin);
                } else {
                    cameraButton.setCompoundDrawables(null, null, null, cameraYes);
                    cameraButton.setBackgroundResource(R.drawable.button_signin);
                    viewerButton.setCompoundDrawables(null, null, null, viewerNo);
                    viewerButton.setBackgroundResource(R.drawable.button_signin_disable);
                }

                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isUser = false;
                        cameraButton.setCompoundDrawables(null,null,null, cameraYes);
                        cameraButton.setBackgroundResource(R.drawable.button_signin);
                        viewerButton.setCompoundDrawables(null, null, null, viewerNo);
                        viewerButton.setBackgroundResource(R.drawable.button_signin_disable);

                        // Choosing the camera role asks for CAMERA and RECORD_AUDIO at once, since
                        // sign-in as a camera requires them.
                        PermissionUtil.requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, onBoardingActivity);
                    }
                });

                viewerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer role needs no permissions, so only the visuals and the flag
                        // change.
                        isUser = true;
                        cameraButton.setCompoundDrawables(null, null, null, cameraNo);
                        cameraButton.setBackgroundResource(R.drawable.button_signin_disable);
                        viewerButton.setCompoundDrawables(null,null,null, viewerYes);
                        viewerButton.setBackgroundResource(R.drawable.button_signin);
                    }
                });

                SignInButton signInButton = view.findViewById(R.id.sign_in_button);
                signInButton.setSize(SignInButton.SIZE_WIDE);
                setGooglePlusButtonText(signInButton);

                signInButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // This reduces to isUser or having camera permissions. A viewer, or a
                        // camera device that has the permissions, may sign in.
                        if(isUser || (!isUser && onBoardingActivity.hasCameraPermissions())) {
                            if(isSignInEnabled) {
                                isSignInEnabled = false;
                                onBoardingActivity.startOauthFlow(isUser);
                            }
                        } else {
                            // Once the user has denied camera permission, an explanatory dialog is
                            // shown instead of another system request.
                            if(((MyApplication)getActivity().getApplication()).appComponents.appPrefs.getIsCameraPermissionDenied())
                                PermissionUtil.showPermissionDialog(onBoardingActivity, NeedPermissionDialog.Permission.REQUEST_CAMERA_PERMISSION, null);
                            else
                                PermissionUtil.requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, onBoardingActivity);
                        }
                    }
                });

                // mustCreate opens the privacy policy page in WebActivity.
                view.findViewById(R.id.terms_and_policy).setOnClickListener(v -> WebActivity.mustCreate(onBoardingActivity, getString(R.string.menu_privacy),
                        getString(R.string.url_private_policy)));

                break;
        }
        return view;
    }

    /**
     * Finds the first TextView inside the sign-in button and sets its size by the screen size
     * class: 12 on small, 14 on normal and 16 on large screens. Other size classes keep the
     * default size. It returns after the first TextView, so later children are not touched.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton)
    {
        // Find the TextView that is inside of the SignInButton and set its text size
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                DisplayMetrics metrics = new DisplayMetrics();
                onBoardingActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Masking the configuration's screenLayout leaves only the size class bits for the
                // switch.
                int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (screenLayout) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        // small screen device
                        tv.setTextSize(12);

                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        // normal screen device
                        tv.setTextSize(14);
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        // large screen device
                        tv.setTextSize(16);
                        break;
                }
                tv.setTransformationMethod(null);

                return;
            }
        }
    }

    /**
     * Re-arms the sign-in guard so the next tap can start the OAuth flow again.
     */
    public void enableSignInButton() {
        isSignInEnabled = true;
    }

    /**
     * Defaults to the viewer role, which step 3 shows as preselected; the choice lives on the
     * instance, so it holds across view recreation.
     */
    private boolean isUser = true;
}
