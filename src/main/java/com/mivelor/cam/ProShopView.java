/*
 * Shop screen that labels the upgrade button from the key_use_google preference. It loads one of
 * two shop pages in a WebView with JavaScript enabled, picked by
 * OnBoardingActivity.upgradeDialogPending.
 */
package com.mivelor.cam;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

public class ProShopView extends Activity {
	Button upgradeButton;
	private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_shop);
        
        upgradeButton = findViewById(R.id.upgrade_select);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.key_prefs), Context.MODE_PRIVATE);
        prefs.edit();
        // A missing key_use_google counts as true, so a fresh install shows the button as
        // disabled; the click listener is attached either way.
        if (prefs.getBoolean(getString(R.string.key_use_google), true)){
        	upgradeButton.setBackgroundResource(R.drawable.button_disabled);
           	upgradeButton.setText("DISABLED");
        }
        else{
        	upgradeButton.setBackgroundResource(R.drawable.button_enabled);
        	upgradeButton.setText("ENABLED");
         }
        

        upgradeButton.setOnClickListener(new UpgradeClickListener(this));
        
        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page is picked once here, so a later change to upgradeDialogPending takes effect
        // only when the screen is created again.
        if(!OnBoardingActivity.upgradeDialogPending)
        	webView.loadUrl("https://pro-shop.example/");
        else
        	webView.loadUrl("https://classic-shop.example/");

    }

}
