package com.mivelor.cam;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SignInPreference extends PreferenceActivity
		{
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The Holo theme exists only from Honeycomb on, so older devices keep the default theme.
		// It is set before the window and the views are made, so they take it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		}

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.signinpreference);
	}
}
