/*
 * Receives FCM data messages and turns each one into a live preview snapshot, a user notification,
 * or a switch of the camera view to preview mode. The constructor takes preferences, auth and the
 * snapshot subject from the application's shared AppComponents. onMessageReceived reads the title,
 * message, file, image and control keys. A "Live View" title publishes a decoded bitmap to the
 * snapshot subject. A message builds a notification whose picture may be fetched from Dropbox or
 * Google Drive into a temporary file checked by resolveInside. A control key alone forwards to the
 * camera listener.
 */
package com.mivelor.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.google.api.client.http.GenericUrl;
import com.google.firebase.messaging.RemoteMessage;
import com.mivelor.auth.UserAuth;
import com.mivelor.cam.AppComponents;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.CamService;
import com.mivelor.cam.CamView;
import com.mivelor.cam.CloudView;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.MyPreference;
import com.mivelor.cam.R;
import com.mivelor.model.CameraSnapshot;
import com.mivelor.util.Base64;
import com.mivelor.util.Base64DecoderException;
import com.mivelor.util.DropboxClientFactory;

import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Used as the prefix of the channel id string, not as a notification id.
     */
    private static final int NOTIFICATION_CHANNEL_ID = 7086;
    private static String TAG = FirebaseMessagingService.class.getSimpleName();
    private static final String MESSAGE_FIELD   = "message";
    private static final String TITLE_FIELD     = "title";
    private static final String FILE_FIELD      = "file";
    private static final String IMAGE_FIELD     = "image";
    private static final String CONTROL_FIELD   = "control";
    private AppPrefs appPrefs;
    private BehaviorSubject<CameraSnapshot> snapshotSubject;
    private UserAuth userAuth;


    /**
     * Falls back to a fresh AppComponents when the application instance or its components are not
     * yet set, so the three fields below come from one of the two sources.
     */
    public FirebaseMessagingService() {
        AppComponents appComponents = null;
        if (MyApplication.getInstance() != null) {
            appComponents = MyApplication.getInstance().appComponents;
        }
        if (appComponents == null) {
            appComponents = new AppComponents(getApplicationContext());
        }
        this.appPrefs = appComponents.appPrefs;
        this.userAuth = appComponents.userAuth;
        this.snapshotSubject = appComponents.snapshotBehaviorSubject;
    }

    /**
     * Rejects any child that escapes base once resolved. With base /data/cache, child "../x"
     * resolves to /data/x, which lacks the /data/cache/ prefix, so the method throws. Requiring
     * the separator after the base also rejects a child that names base itself, such as ".", and a
     * sibling such as /data/cache2.
     */
    private static File resolveInside(File base, String child) throws IOException {
        File file = new File(base, child);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + child);
        }
        return file;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        LogManager.d(TAG, "onMessageReceived: from " + message.getFrom());

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.key_prefs), Context.MODE_PRIVATE);
        // The notification mode defaults to beep when never set. The none mode suppresses every
        // message-carrying notification below.
        int notifType = sharedPreferences.getInt(getString(R.string.key_event_notification_index), MyPreference.NOTIFICATION_BEEP);

        String title = message.getData().get(TITLE_FIELD);
        String msg = message.getData().get(MESSAGE_FIELD);
        String fileName = message.getData().get(FILE_FIELD);
        String controlAction = message.getData().get(CONTROL_FIELD);
        String encImg = message.getData().get(IMAGE_FIELD);
        // The file key may carry a source prefix. "1:/cam/a.jpg" means Dropbox and leaves
        // "/cam/a.jpg", while "0:abc" means Google Drive and leaves "abc". Other text containing a
        // colon is also cut after its first colon but keeps the Dropbox default. A name without a
        // colon is kept whole and also uses Dropbox.
        boolean isDropboxNotificationFile = true;
        if (fileName != null && fileName.contains(":")) {
            if (fileName.startsWith("1:")) isDropboxNotificationFile = true;
            else if (fileName.startsWith("0:")) isDropboxNotificationFile = false;
            fileName = fileName.substring(fileName.indexOf(":") + 1);
        }

        // Live preview frames carry msg as "camId:event", split at the first colon, with the frame
        // Base64-encoded in the image key; they never raise a notification. A null msg ends in the
        // caught NullPointerException, and nothing is published.
        if (title != null && title.compareTo("Live View") == 0) {
            LogManager.d(TAG, "Received preview image from " + msg);
            Bitmap image = null;
            try {
                byte[] imageByte = Base64.decode(encImg);
                image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

                String encCamId = msg.substring(0, msg.indexOf(":"));
                String eventMsg = msg.substring(msg.indexOf(":") + 1);

                // Subscribers of the BehaviorSubject receive this snapshot, and later subscribers
                // get it as the latest value.
                snapshotSubject.onNext(new CameraSnapshot(encCamId, eventMsg, image));

            } catch (Base64DecoderException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (msg != null) {
            if (notifType != MyPreference.NOTIFICATION_NONE) {

                // The Dropbox client is set up only when a token is stored; getClient is still
                // tested for null before any Dropbox download.
                if (appPrefs.getDropboxAccessToken() != null) {
                    DropboxClientFactory.init(appPrefs.getDropboxAccessToken());
                }

                // get the image if it exists and set the largeBitmapResource
                Bitmap eventImage = null;
                Bitmap eventPicture = null;

                // count to determine when to stop trying to access the event image;
                // only Dropbox errors are retried
                int count = 0;
                // Allows at most 100 attempts, 100 ms apart, which is about ten seconds. Each
                // success path, and every caught exception except DbxException, leaves through a
                // break. Only a Dropbox error reaches the sleep and retries, starting again from
                // decoding the small image.
                while (count < 100) {
                    try {
                        byte[] imageByte = Base64.decode(encImg);
                        // The Base64 image in the message becomes the large-icon bitmap; a
                        // downloaded file, if any, becomes the expanded big picture.
                        eventImage = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        if ((isDropboxNotificationFile) && DropboxClientFactory.getClient() != null) {
                            if (fileName != null && !fileName.isEmpty()) {
                                File file;
                                if (appPrefs.getIsWriteExternalStorage()) {
                                    // The name is appended directly, so "/cam/a.jpg" becomes
                                    // WardenCam/cam/a.jpg under external storage, while the cache
                                    // branch uses the name as given.
                                    file = resolveInside(Environment.getExternalStorageDirectory(), "WardenCam" + fileName);
                                } else {
                                    file = resolveInside(getCacheDir(), fileName);
                                }
                                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                    // The Dropbox path is the stripped file name.
                                    // Try-with-resources closes the stream before the file is
                                    // decoded.
                                    DropboxClientFactory.getClient().files().download(fileName)
                                            .download(outputStream);
                                }
                                eventPicture = BitmapFactory.decodeFile(file.getPath());
                                // The copy only serves decoding; it is removed once the bitmap is
                                // in memory.
                                file.delete();
                                break;
                            }
                        }
                        if (!isDropboxNotificationFile) {
                            if (userAuth.getGoogleDriveAPI() != null) {
                                if (fileName != null && !fileName.isEmpty()) {

                                    // For Drive, fileName is used as the file id, and its metadata
                                    // supplies the download URL.
                                    com.google.api.services.drive.model.File gFile = userAuth.getGoogleDriveAPI().files().get(fileName).execute();

                                    LogManager.d(TAG, "activity_common_web url: " + gFile.getWebContentLink());

                                    // Without a download URL nothing is fetched, and the loop ends
                                    // at the final break with no big picture.
                                    if (gFile.getDownloadUrl() != null && gFile.getDownloadUrl().length() > 0) {

                                        InputStream inputStream = userAuth.getGoogleDriveAPI().getRequestFactory().buildGetRequest(new GenericUrl(gFile.getDownloadUrl())).execute().getContent();

                                        File file;
                                        if (appPrefs.getIsWriteExternalStorage()) {
                                            file = resolveInside(new File(Environment.getExternalStorageDirectory(), "WardenCam/notification"), fileName);
                                        } else {
                                            file = resolveInside(getCacheDir(), fileName);
                                        }
                                        // Both streams close here even when a read or write fails;
                                        // data is copied in 2048-byte chunks until read returns
                                        // -1.
                                        try (InputStream in = inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
                                            int read = 0;
                                            byte[] bytes = new byte[2048];

                                            while ((read = in.read(bytes)) != -1) {
                                                outputStream.write(bytes, 0, read);
                                            }
                                        }

                                        eventPicture = BitmapFactory.decodeFile(file.getPath());
                                        file.delete();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    } catch (FileNotFoundException e) {
                        LogManager.e("GCM", e.toString() + ": failed to handle GCM", e);
                        break;
                    } catch (IOException e) {
                        LogManager.e("GCM", e.toString() + ": failed to handle GCM", e);
                        break;
                    } catch (Base64DecoderException e) {
                        LogManager.e("GCM", e.toString() + ": failed to handle GCM", e);
                        break;
                    } catch (NullPointerException e) {
                        LogManager.e("GCM", e.toString() + ": failed to handle GCM", e);
                        break;
                    } catch (DbxException e) {
                        LogManager.e("GCM", e.toString() + ": failed to handle GCM", e);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        // no op
                    }
                    count++;
                }

                // Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
                long[] vibratePattern = {0, 100, 200, 300};

                // create action from the event id included with the message for the disable
                // detection button pressed events
                String eventId = "";
                // Expected message shape is "text:detail#eventId". For example, "ab:motion#42"
                // gives eventId "42" and msg "ab:motion". If the '#' is missing, eventId stays
                // empty and msg unchanged.
                try {
                    eventId = msg.indexOf("#") < 0 ? "" : msg.substring(msg.indexOf("#") + 1);
                    // When no '#' exists, indexOf returns -1 and this substring throws, which the
                    // catch absorbs. eventId was already set to empty on the line above.
                    msg = msg.substring(0, msg.indexOf("#"));
                } catch (java.lang.StringIndexOutOfBoundsException e) {
                    // no op
                }

                Intent intent = new Intent(this, CloudView.class);
                intent.putExtra(
                        getString(R.string.key_video_view), true);

                // From Android 12 a pending intent must declare its mutability, so on those
                // versions the flags are replaced by FLAG_MUTABLE alone instead of combined with
                // it.
                int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pendingContentIntent = PendingIntent.getActivity(this, 0, intent, flags);

                String stopDetectionTitle = getString(R.string.stop_detection);
                // The receiver gets the event and the notification's id packed into the action,
                // e.g. "42,1234". A time-based id gives each event its own notification.
                int eventNotificationId = (int) System.currentTimeMillis();
                // The action differs per event and per notification, so each broadcast intent is
                // distinct. Because of this, the shared request code 101 does not make events
                // overwrite each other's pending intent.
                Intent disableDetectionIntent = new Intent(this, NotificationReceiver.class).setAction(eventId + "," + eventNotificationId);
                // Action that disables detection for the event
                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingFlags = PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent disableDetectionPendingIntent = PendingIntent.getBroadcast(this, 101, disableDetectionIntent, pendingFlags);
                NotificationCompat.Action disableDetectionAction =
                        new NotificationCompat.Action.Builder(R.drawable.disable_red, stopDetectionTitle, disableDetectionPendingIntent)
                        .build();

                NotificationCompat.Builder notificationBuilder;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The channel id is the string "7086", or "7086v" when events vibrate (a low
                    // importance channel does not vibrate). It is created once with the title of
                    // the first message as its name, and later titles do not rename it.
                    String channelId = NOTIFICATION_CHANNEL_ID + (notifType == MyPreference.NOTIFICATION_VIBRATION ? "v" : "");
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

                    if (notificationChannel == null) {

                        // Only the vibration mode gets default importance. A low-importance
                        // channel makes no sound, so the beep mode plays its ringtone separately
                        // below.
                        int importance = notifType == MyPreference.NOTIFICATION_VIBRATION ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW; //Set the importance level
                        notificationChannel = new NotificationChannel(channelId, title, importance);
                        if (notifType == MyPreference.NOTIFICATION_VIBRATION) {
                            // Clearing the sound leaves this channel vibrating only.
                            notificationChannel.setSound(null, null);
                            notificationChannel.setVibrationPattern(vibratePattern);
                        }
                        notificationManager.createNotificationChannel(notificationChannel);

                    }

                    notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_launcher_nm)
                            .setContentTitle(title)
                            .setLargeIcon(eventImage)
                            .setContentText(msg);


                } else {
                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher_nm)
                            .setContentTitle(title)
                            .setLargeIcon(eventImage)
                            .setContentText(msg);

                }

                // don't show the button if event id is not included
                if (!eventId.isEmpty()) {
                    notificationBuilder.addAction(disableDetectionAction);
                }
                // On Android O and later the channel's settings govern vibration, so setVibrate
                // matters mainly on older versions.
                if (notifType == MyPreference.NOTIFICATION_VIBRATION) {
                    notificationBuilder.setVibrate(vibratePattern);
                } else if (notifType == MyPreference.NOTIFICATION_BEEP) {
                    try {
                        // The beep is played directly rather than through the notification, once
                        // per message; playback failures are ignored.
                        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
                        if (r != null) {
                            r.play();
                        }
                    } catch (Exception e) {
                        // no op
                    }
                }

                // Only a successful Dropbox or Drive download sets eventPicture; otherwise the
                // notification has no big picture style, only the large icon.
                if (eventPicture != null) {
                    NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(eventPicture);
                    bigPicStyle.setSummaryText(msg);
                    notificationBuilder.setStyle(bigPicStyle);
                    LogManager.d("GCM", "BigPictureStyle enabled");
                }
                notificationBuilder.setContentIntent(pendingContentIntent);
                NotificationManager mNotifyMgr
                        = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                try {
                    // Failures while posting are swallowed, so a notification that cannot be shown
                    // does not stop message handling.
                    mNotifyMgr.notify(eventNotificationId, notificationBuilder.build());
                } catch (Exception e) {
                    // no op
                }
            }
        } else {
            // Only the presence of the control key matters; its value is not read. Any control
            // message switches the camera listener to preview mode when a listener is registered.
            if (controlAction != null)
                if (MyApplication.getInstance().appComponents.camViewListener != null)
                    MyApplication.getInstance().appComponents.camViewListener.handleMessage(CamService.MSG_SURVEILLANCE, CamView.PREVIEW_MODE);
        }
    }
}
