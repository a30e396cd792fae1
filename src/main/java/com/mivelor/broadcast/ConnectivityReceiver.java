/*
 * Tracks network reachability for the app. On each broadcast it checks wifi first, then mobile
 * data, and records the result in three places: the static hasInternet flag,
 * AppPrefs.StunResultKey and, when it exists, the application's comManager. It needs the Activity
 * passed at construction, whose string resources and application object it uses on every receive.
 */
package com.mivelor.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectivityReceiver.class.getSimpleName();
	private Activity parentActivity;
	public static boolean hasInternet = false;

	public ConnectivityReceiver(Activity parentActivity) {
		this.parentActivity = parentActivity;
		// Creating a receiver sets the shared flag to true before any broadcast arrives, so it
		// reads as connected until onReceive says otherwise.
		hasInternet = true;
	}
	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifii = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		synchronized (AppPrefs.StunResultKey){
			// Wifi is tested first, so when both networks are connected the wifi key is the one
			// stored.
			if (wifii!=null && wifii.isConnected()) {
				hasInternet = true;
				AppPrefs.StunResultKey = parentActivity.getString(R.string.key_wifi_failed_p2p);
				LogManager.d(TAG, "Wifi available");
				// comManager may not exist yet; when it is null the state is not forwarded, and
				// only a later broadcast will reach it.
				if(((MyApplication)parentActivity.getApplication()).comManager != null)
					((MyApplication)parentActivity.getApplication()).comManager.setInternetConnectivity(true);
			}else if(mobile!=null && mobile.isConnected()){
				hasInternet = true;
				AppPrefs.StunResultKey = parentActivity.getString(R.string.key_4g_failed_p2p);
				LogManager.d(TAG, "mobile network available");
				if(((MyApplication)parentActivity.getApplication()).comManager != null)
					((MyApplication)parentActivity.getApplication()).comManager.setInternetConnectivity(true);
			}else{
				hasInternet = false;
				LogManager.e(TAG, "network not available");
				// With neither network connected the key becomes a literal string instead of a
				// string resource like the other two branches.
				AppPrefs.StunResultKey = "no_connection";
				if(((MyApplication)parentActivity.getApplication()).comManager != null)
					((MyApplication)parentActivity.getApplication()).comManager.setInternetConnectivity(false);
			}
		}

	}
}
