/*
 * On any broadcast it receives, opens the onboarding activity in a new task, marked as an
 * automatic restart, but only when the isUser preference is false and auto-start is true.
 */
package com.mivelor.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivelor.cam.OnBoardingActivity;
import com.mivelor.cam.R;

public class BootUpReceiver extends BroadcastReceiver {
	public static final String EXTRA_AUTO_RESTART = "EXTRA_AUTO_RESTART";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing isUser key counts as true and a missing auto-start key as false, so nothing
		// launches until both are set.
		if (!prefs.getBoolean(context.getString(R.string.key_resource_isUser), true) && prefs.getBoolean(context.getString(R.string.key_auto_start), false)){
			Intent intent1 = new Intent(context, OnBoardingActivity.class);
			intent1.putExtra(EXTRA_AUTO_RESTART, true);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
		}
	}
}
