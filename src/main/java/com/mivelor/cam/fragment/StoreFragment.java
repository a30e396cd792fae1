/*
 * Shows a web page inside a dialog that takes up most of the screen width. onCreateView inflates
 * the layout once, enables JavaScript on its WebView and loads the store page, and onResume
 * resizes the dialog window every time the fragment resumes.
 */
package com.mivelor.cam.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.mivelor.cam.R;
import com.mivelor.util.DimensionUtil;

public class StoreFragment extends DialogFragment {

    private static final int LAYOUT = R.layout.fragment_store;

    private View view;
    private WebView mWebView;

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The current window attributes are copied first so that only width and height change; the
        // width is 90 percent of the display, so a 1080 px wide display gives a 972 px dialog, and
        // the height follows the content.
        if(getDialog() != null) {
            //define the width of the dialog
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getDialog().getWindow().getAttributes());
            lp.width = (int) (DimensionUtil.getDisplayWidthPixels() * 0.90);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The inflated view is kept in a field, so a later onCreateView call returns it without
        // reloading the page.
        if (view == null) {
            view = inflater.inflate(LAYOUT, container, false);

            mWebView = view.findViewById(R.id.webView1);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl("https://shop.example/");
        }

        return view;
    }
}
