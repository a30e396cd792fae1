/*
 * Handles a broadcast whose action carries a target name and a notification id: it dismisses that
 * notification card and then sends a push message, tagged "c-s0_push" with empty text fields, to
 * the target through the signed-in user's message sender.
 */
package com.mivelor.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivelor.cam.MyApplication;

import java.util.Arrays;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // action format: <target name>,<notification id>
        int pos = intent.getAction().indexOf(",");
        if (pos != -1) {
            String targetName = intent.getAction().substring(0,pos);

            // check ios flag first (ios:xxx)
            boolean isIos = false;
            // An "ios:" prefix is removed and sets the iOS flag, so the action "ios:cam1,42"
            // targets "cam1" with isIos true and cancels notification 42.
            if (targetName.startsWith("ios:")) {
                targetName = targetName.substring(4);
                isIos = true;
            }

            // cancel notification card
            try {
                // A non-numeric id only skips the cancel; the push message is still sent.
                int notificationId = Integer.valueOf(intent.getAction().substring(pos+1));
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            } catch (NumberFormatException e) {
            }

            FirebaseMessageSender.getInstance(((MyApplication) context.getApplicationContext()).appComponents.userAuth)
                    .sendMessage(Arrays.asList(targetName), "", "", "", "","c-s0_push", isIos);
        }
    }
}
