package com.mivelor.cam.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * An in-app web page: the page at EXTRA_URL in a WebView, under the title EXTRA_TITLE.
 */
public class WebActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";

    public static void create(Activity activity, String title, String url) {
        mustCreate(activity, title, url);
    }

    /**
     * Opens the page from a screen shown before sign-in.
     */
    public static void mustCreate(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Under a theme without an action bar, a toolbar of its own carries the title.
        if (getSupportActionBar() == null) {
            Toolbar toolbar = new Toolbar(this);
            content.addView(toolbar);
            setSupportActionBar(toolbar);
        }
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        content.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
