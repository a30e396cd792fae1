/*
 * Handles one push intent at a time on IntentService's worker thread and sorts it by its extras
 * into three kinds. A "Live View" title carries a Base64 preview image that updates or adds an
 * entry in UserView.previews, and a redraw is posted to the main looper. Any other push with a
 * message becomes a system notification, optionally with a larger picture fetched from Dropbox or
 * Google Drive into external storage. A push with no message but a control string goes to the
 * camera session. The extras are first copied into instance fields, because showNotification later
 * reads title, message and both bitmaps from there.
 */
package com.mivelor.cam;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.mivelor.util.Base64Util;
import com.mivelor.util.ImageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GcmMessageHandler extends IntentService {

    /**
     * Filled from the current intent's extras and overwritten by each push; showNotification reads
     * them, and it rewrites message when it splits off the gcmId.
     */
    String title;
    String message;
    String control;
    String file;
    String image;

    /**
     * Shared between onHandleIntent and showNotification: previewBitmap becomes the notification's
     * large icon, and pictureBitmap becomes the expanded big picture.
     */
    Bitmap previewBitmap = null;
    Bitmap pictureBitmap = null;
    private Handler handler;
    public static String logTag = "GCM";
    /**
     * One runnable is reused for every redraw post; posting it several times just redraws several
     * times.
     */
    private Runnable updateTask = new PreviewUpdateTask(this);

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogManager.debug("LOGINMAIN", "onHandleIntent");
        // Defaults to NOTIFICATION_BEEP when the user has never chosen; NOTIFICATION_NONE later
        // skips the whole notification branch, downloads included.
        int notificationType = getSharedPreferences(getString(R.string.key_prefs), Context.MODE_PRIVATE).getInt(getString(R.string.key_event_notification_index), MyPreference.NOTIFICATION_BEEP);
        Bundle extras = intent.getExtras();
        title = extras.getString("title");
        message = extras.getString("message");
        control = extras.getString("control");
        file = extras.getString("file");
        boolean dropbox;
        // The file extra may carry a storage flag before its first colon. "0:abc" selects Drive
        // with id "abc", and "1:/pic.jpg" selects Dropbox with path "/pic.jpg". Any other prefix,
        // such as "x:y", selects Dropbox, and so does a value with no colon, which is left whole.
        if (file != null && file.contains(":")) {
            if (file.startsWith("1:")) {
                dropbox = true;
            } else if (file.startsWith("0:")) {
                dropbox = false;
            } else {
                dropbox = true;
            }
            file = file.substring(file.indexOf(":") + 1);
        } else {
            dropbox = true;
        }
        image = extras.getString("image");

        if (title != null && title.compareTo("Live View") == 0) {
            LogManager.debug(logTag, "Received preview image from " + message);

            try {
                // A null message raises NullPointerException at the split below; it is caught with
                // ImageException, so the preview push is dropped and nothing else happens.
                byte[] bytedata = Base64Util.decode(image);
                previewBitmap = BitmapFactory.decodeByteArray(bytedata, 0,
                        bytedata.length);

                // message is "<className>:<label>", split at the first colon: "Cam1:Front door"
                // gives className "Cam1" and label "Front door".
                String className = message.substring(0, message.indexOf(":"));
                String label = message.substring(message.indexOf(":") + 1);

                boolean viewMatch = false;
                // Previews match by name only. The first match gets the new bitmap and keeps its
                // old label, the loop stops, and the redraw is posted only while a UserView
                // instance exists.
                for (int k = 0; k < UserView.previews.size(); k++) {
                    if (UserView.previews.get(k).getName().compareTo(className) == 0) {
                        UserView.previews.get(k).setBitmap(previewBitmap);
                        viewMatch = true;
                        if (UserView.instance != null) {
                            postPreviewUpdate();
                        }
                        break;
                    }
                }

                // A new preview is added only when its label is listed in the session's
                // previewLabels. Any other image is dropped.
                if (viewMatch == false && OnBoardingActivity.camSession != null) {
                    for (int j = 0; j < OnBoardingActivity.camSession.previewLabels.size(); j++) {
                        if (OnBoardingActivity.camSession.previewLabels.get(j).compareTo(label) == 0) {
                            // The new entry is appended at the end of the list, with the same name
                            // and label that failed to match above.
                            UserView.previews.add(new UserPreview(className, label, previewBitmap));
                            if (UserView.instance != null) {
                                postPreviewUpdate();
                            }
                            break;
                        }
                    }
                }

            } catch (ImageException e2) {
                e2.printStackTrace();
            } catch (NullPointerException e3) {
                e3.printStackTrace();
            }
        } else if (message != null) {

			/*
             * Let's load the image from the notification in case we want to
			 * attach it to the notification
			 */

            if (notificationType != MyPreference.NOTIFICATION_NONE) {
                // gcm is used only for the message type in the debug log after the downloads.
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

                // A Dropbox session is built from the saved prefs on each push, but it is stored
                // only when no shared DropboxAPI exists yet, so an existing one keeps its own
                // session.
                AndroidAuthSession session = OnBoardingActivity
                        .createDropboxSession(
                                getString(R.string.app_title),
                                getSharedPreferences(
                                        getString(R.string.key_prefs),
                                        MODE_PRIVATE));
                if (OnBoardingActivity.dropboxSession == null) {
                    OnBoardingActivity.dropboxSession = new DropboxAPI<AndroidAuthSession>(session);
                }
                // The Drive service is likewise created once and kept in OnBoardingActivity for
                // later pushes.
                if (OnBoardingActivity.driveService == null) {
                    OnBoardingActivity.driveService = OnBoardingActivity
                            .createDriveService(getApplicationContext());
                }

                // Cleared on each push so that a failed download can't show a picture left over
                // from an earlier push.
                previewBitmap = null;
                pictureBitmap = null;
                try {
                    // The preview is decoded before any download, so a failed download still
                    // leaves the small preview as the large icon.
                    byte[] bytedata = Base64Util.decode(image);
                    previewBitmap = BitmapFactory.decodeByteArray(bytedata,
                            0, bytedata.length);

                    // Dropbox is used only when the flag chose it, the account is linked and a
                    // path was given. The path is appended to the app folder name directly, so
                    // "/pic.jpg" lands at <external>/<app_title>/pic.jpg.
                    if (dropbox && OnBoardingActivity.dropboxSession.getSession().isLinked()
                            && file != null && !file.isEmpty()) {
                        File pictureFile = new File(Environment.getExternalStorageDirectory(),
                                getString(R.string.app_title) + file);
                        // A name whose ".." resolves outside the app folder makes requireInside
                        // throw IOException, caught below; the notification then goes out without
                        // the picture.
                        requireInside(new File(Environment.getExternalStorageDirectory(),
                                getString(R.string.app_title)), pictureFile);

                        // try-with-resources closes the stream, even if getFile throws, before the
                        // file is decoded from disk.
                        try (FileOutputStream outstream = new FileOutputStream(pictureFile)) {
                            OnBoardingActivity.dropboxSession.getFile(file, null, outstream, null);
                        }

                        // decodeFile returns null when the bytes are not an image, and the
                        // notification is then posted without the big-picture style.
                        pictureBitmap = BitmapFactory.decodeFile(pictureFile.getPath());
                    } else if (!dropbox && OnBoardingActivity.driveService != null
                            && file != null && !file.isEmpty()) {
                        // Drive metadata is fetched first; only a non-empty download URL leads to
                        // a download.
                        com.google.api.services.drive.model.File driveFile = OnBoardingActivity.driveService
                                .files().get(file).execute();
                        LogManager.debug(logTag,
                                "web url: " + driveFile.getWebContentLink());
                        if (driveFile.getDownloadUrl() != null
                                && driveFile.getDownloadUrl().length() > 0) {
                            // The Drive id names the local copy: id "abc" is saved as
                            // <external>/<app_title>/notification/abc.jpg, and the check below
                            // keeps it inside that notification folder.
                            File pictureFile = new File(
                                    Environment.getExternalStorageDirectory(),
                                    getString(R.string.app_title)
                                            + "/notification/" + file + ".jpg");
                            requireInside(new File(Environment.getExternalStorageDirectory(),
                                    getString(R.string.app_title) + "/notification"), pictureFile);

                            HttpResponse resp = OnBoardingActivity.driveService.getRequestFactory()
                                    .buildGetRequest(new GenericUrl(driveFile.getDownloadUrl()))
                                    .execute();
                            try (InputStream inStr = resp.getContent();
                                 FileOutputStream outstream = new FileOutputStream(
                                    pictureFile)) {
                                // Copies in 2048-byte chunks until read returns -1 at end of
                                // stream; each write uses the count just read, since the last
                                // chunk is usually shorter.
                                int len1 = 0;
                                byte[] buff = new byte[2048];
                                while ((len1 = inStr.read(buff)) != -1) {
                                    outstream.write(buff, 0, len1);
                                }
                            }

                            pictureBitmap = BitmapFactory
                                    .decodeFile(pictureFile.getPath());
                        }
                    }
                } catch (FileNotFoundException fileNotFoundException) {
                    // Each failure is only logged and control falls through to showNotification,
                    // so the push still notifies with whatever bitmaps were decoded.
                    LogManager.error(logTag, fileNotFoundException.toString() + ": failed to handle GCM", fileNotFoundException);
                } catch (IOException iOException) {
                    LogManager.error(logTag, iOException.toString() + ": failed to handle GCM", iOException);
                } catch (DropboxException dropboxException) {
                    LogManager.error(logTag, dropboxException.toString() + ": failed to handle GCM", dropboxException);
                } catch (ImageException imageException) {
                    LogManager.error(logTag, imageException.toString() + ": failed to handle GCM", imageException);
                } catch (NullPointerException nullPointerException) {
                    LogManager.error(logTag, nullPointerException.toString() + ": failed to handle GCM", nullPointerException);
                }
                LogManager.debug(logTag, "Received : (" + gcm.getMessageType(intent) + ")  " + extras.getString("title"));
                showNotification(notificationType);
            }
        } else if (control != null) {
            // Control pushes are ignored while no camera session exists, and a
            // NullPointerException from handleControl is swallowed.
            try {
                if (OnBoardingActivity.camSession != null) {
                    OnBoardingActivity.camSession.handleControl(control);
                }
            } catch (NullPointerException nullPointerException) {
            }
        }
        // Reached after all three branches, including dropped previews and caught failures, and
        // releases the wake lock that startWakefulService took for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Canonical paths resolve ".." and symlinks before the test. Appending the separator means a
     * sibling such as "<base>2/x" fails the prefix test, and so does the base itself. It throws
     * IOException so that the callers' existing catch handles a rejected path.
     */
    private static void requireInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("File path outside of " + basePath + ": " + target.getPath());
        }
    }

    /**
     * Preview updates arrive on the worker thread, so the redraw is posted to the main looper,
     * where UserView may touch its views.
     */
    private void postPreviewUpdate() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(updateTask);
    }

    private void showNotification(int notificationType) {
        // Vibration pattern: start at once, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
        long[] pattern = {0, 100, 200, 300};
        String gcmId = "";
        // The current time cast to int serves as the notification id, so each push shows as its
        // own notification instead of replacing the last one. The same id travels in the stop
        // action so that this notification can be cancelled.
        int notificationId = (int) System.currentTimeMillis();

        try {
            // "Motion detected#ABC" splits into gcmId "ABC" and text "Motion detected". Without a
            // "#", gcmId stays "" and substring(0, -1) throws; that is caught, so the message
            // keeps its full text.
            gcmId = message.indexOf("#") < 0 ? "" : message.substring(message.indexOf("#") + 1);
            message = message.substring(0, message.indexOf("#"));
        } catch (StringIndexOutOfBoundsException e2) {
        }

        Intent resultIntent = new Intent(this, CloudView.class);
        resultIntent.putExtra(getString(R.string.key_video_view), true);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent to CloudView, updated with these extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, HandleNotificationService.class);
        // The action differs for each notification, so each stop PendingIntent is distinct despite
        // the shared request code. HandleNotificationService parses "<gcmId>,<notificationId>"
        // back out of it.
        stopIntent.setAction(gcmId + "," + notificationId);
        PendingIntent stopPIntent = PendingIntent.getService(this, 0,
                stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setLargeIcon(previewBitmap)
                .setContentText(message);
        // The stop-detection button is offered only for a gcmId beginning with "APA9", the same
        // test HandleNotificationService applies before it sends.
        if (gcmId.startsWith("APA9")) {
            mBuilder.addAction(R.drawable.disable_red,
                    getString(R.string.stop_detection), stopPIntent);
        }

        if (notificationType == MyPreference.NOTIFICATION_VIBRATION) {
            mBuilder.setVibrate(pattern);
        } else if (notificationType == MyPreference.NOTIFICATION_BEEP) {
            // The beep is played directly as the default notification ringtone rather than set on
            // the notification; any failure to get or play it is ignored, so the notification
            // still posts.
            try {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                if (r != null) {
                    r.play();
                }
            } catch (Exception e) {
            }
        }

        // Without a downloaded picture the notification stays plain, with the preview as its large
        // icon.
        if (pictureBitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(pictureBitmap);
            bigPictureStyle.setSummaryText(message);
            mBuilder.setStyle(bigPictureStyle);
            LogManager.debug(logTag, "BigPictureStyle enabled");
        }

        mBuilder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Redraws the live view's preview list after a push changed UserView.previews. Posted to the
     * main looper.
     */
    static class PreviewUpdateTask implements Runnable {

        PreviewUpdateTask(GcmMessageHandler handler) {
        }

        @Override
        public void run() {
            if (UserView.instance != null) {
                UserView.instance.updatePreviews();
            }
        }
    }

    /**
     * Receives a GCM push and hands it to GcmMessageHandler while holding a wake lock, which the
     * handler releases through completeWakefulIntent. Nothing registers it: this version receives
     * pushes in fcm.FirebaseMessagingService.
     */
    public static class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWakefulService(context, intent.setComponent(new ComponentName(context, GcmMessageHandler.class)));
        }
    }
}
