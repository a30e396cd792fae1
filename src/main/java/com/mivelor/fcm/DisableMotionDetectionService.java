/*
 * Dismisses a notification and sends a "c-s0_push" message to a token, both taken from a
 * "<token>,<notificationId>" intent action, then stops itself.
 */
package com.mivelor.fcm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.mivelor.cam.MyApplication;

import java.util.Arrays;

public class DisableMotionDetectionService extends Service {

    public DisableMotionDetectionService() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The action carries "<token>,<notificationId>"
        int index = intent.getAction().indexOf(",");
        // Without a comma, nothing is cancelled or sent.
        if (index != -1) {
            String token = intent.getAction().substring(0, index);
            try {
                // For action "abc,7", the token is "abc" and the id is 7. A non-numeric id skips
                // the cancel, but the message is still sent.
                int id = Integer.valueOf(intent.getAction().substring(index + 1));
                NotificationManager notifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.cancel(id);
            } catch (NumberFormatException nfe) {
            }

            FirebaseMessageSender.getInstance(((MyApplication) getApplicationContext()).appComponents.userAuth)
                    .sendMessage(Arrays.asList(token), "", "", "", "", "c-s0_push", false);
        }
        // Runs on every start, including when no comma is found.
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
