/*
 * Handles the stop button on notifications posted by GcmMessageHandler. It reads the notification
 * id and the camera's gcmId from the intent action and cancels that notification. For a gcmId
 * beginning with "APA9" it also sends a stop request on a new thread, and the service stops itself
 * before onStart returns.
 */
package com.mivelor.cam;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mivelor.fcm.FirebaseMessageSender;

import java.util.Arrays;

public class HandleNotificationService extends Service {

    @Override
    public void onStart(Intent intent, int startId) {

        int notificationId;

        // The action is "<gcmId>,<notificationId>"
        int separatorIndex = intent.getAction().indexOf(",");
        // For ",12345" the gcmId is empty, so only the notification is cancelled. The id may be
        // negative, since it was made by casting a time value to int.
        if (separatorIndex != -1) {
            String gcmId = intent.getAction().substring(0, separatorIndex);
            try {
                notificationId = Integer.valueOf(intent.getAction().substring(separatorIndex + 1));
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            } catch (NumberFormatException ex) {
                // num invalid got a formatting exception!
            }
            LogManager.debug("LOGINMAIN", "HandleNotificationService: gcmId = " + gcmId);
            if (gcmId.startsWith("APA9")) {
                // The send runs on a plain thread off the main thread, which keeps running after
                // stopSelf below.
                new Thread(new NotificationActionTask(HandleNotificationService.this, gcmId)).start();
            }
        }

        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Asks the camera behind gcmId to stop motion detection, as NotificationReceiver does for the
     * FCM path.
     */
    static class NotificationActionTask implements Runnable {

        private Context context;
        private String gcmId;

        NotificationActionTask(Context context, String gcmId) {
            this.context = context;
            this.gcmId = gcmId;
        }

        @Override
        public void run() {
            // Sends to this one camera id with empty text fields and the "c-s0_push" command,
            // using the application's userAuth.
            FirebaseMessageSender.getInstance(((MyApplication) context.getApplicationContext()).appComponents.userAuth)
                    .sendMessage(Arrays.asList(gcmId), "", "", "", "", "c-s0_push", false);
        }
    }
}
