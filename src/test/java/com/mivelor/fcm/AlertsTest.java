package com.mivelor.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.mivelor.cam.CloudView;
import com.mivelor.cam.GcmMessageHandler;
import com.mivelor.cam.HomeActivity;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.cam.UserService;
import com.mivelor.cam.adapter.CloudViewAdapter;
import com.mivelor.model.CameraProperties;
import com.mivelor.host.PhoneHost;
import com.mivelor.server.Outbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Motion alerts between two phones on one account (issue 9): the camera (a second process) and the
 * viewer (this phone). The camera's clip goes to Drive and shows on the viewer (issue 8).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static final String ACCOUNT = "owner@example.com";
    // the camera's name on a phone that has none set: the device's model
    private static final String CAMERA = "robolectric";
    private final long start = System.currentTimeMillis();
    private final PhoneHost host = new PhoneHost(System.out);
    private final Application app = RuntimeEnvironment.getApplication();
    private Process camera;

    @Before
    public void freshProcess() {
        // one test is one phone: the sender made by an earlier test's phone is gone with it
        ReflectionHelpers.setStaticField(FirebaseMessageSender.class, "instance", null);
    }

    @After
    public void tearDown() {
        host.shutdown();
        if (camera != null) camera.destroy();
        // the phone's process ends: its live view's camera is gone with it
        ReflectionHelpers.setStaticField(UserService.class, "mIsCamAvailable", false);
    }

    private <T> T await(Supplier<T> found, long millis) {
        long end = System.currentTimeMillis() + millis;
        T result;
        while ((result = found.get()) == null && System.currentTimeMillis() < end) host.pump(200);
        return result;
    }

    /** The files the stand-in stored in folder during this test that hold the text, oldest first. */
    private List<File> stored(String folder, String containing) {
        File[] files = Outbox.DIR.resolve(folder).toFile().listFiles();
        List<File> found = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            try {
                if (file.lastModified() >= start && new String(Files.readAllBytes(file.toPath())).contains(containing)) found.add(file);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        found.sort(Comparator.naturalOrder());
        return found;
    }

    private <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> app.getString(R.string.email_subject).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    /** The tap on a button of the camera's tile on the home list. */
    private View tile(int id) {
        return host.current().findViewById(R.id.recyclerView).findViewById(id);
    }

    @Test
    public void motionOnTheCameraPhoneReachesTheViewerWhoseStopDetectionDisarmsIt() throws Exception {
        Path drive = Outbox.DIR.resolve("drive").resolve(ACCOUNT);
        if (Files.exists(drive)) try (Stream<Path> files = Files.walk(drive)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        camera = PhoneHost.startPhone("camera", ACCOUNT, 240, new File("target/phone-camera.log"), "-Dphone.settings=" + app.getString(R.string.key_email_alert));
        host.launch();
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        assertNotNull("camera not online", await(() -> home.getCameraMap().isEmpty() ? null : home.findViewById(R.id.title), 60000));

        // in live view (the viewer's token goes again, as fcm-) the user records a moment: a log file
        host.tapCamera(CAMERA);
        host.pump(500);
        Activity live = host.current();
        assertNotNull("camera not available", await(() -> ReflectionHelpers.getStaticField(UserService.class, "mIsCamAvailable") ? true : null, 30000));
        // its button shows the camera's state only when live view comes back: the second tap stops it
        live.findViewById(R.id.recordButton).performClick();
        host.pump(2500);
        live.findViewById(R.id.recordButton).performClick();
        host.pump(500);
        live.finish();
        host.pump(500);

        // arm it: the device's moving square is a motion event at once
        tile(R.id.motionDetect).performClick();

        String subject = app.getString(R.string.email_subject);
        Notification alert = await(this::shown, 30000);
        assertNotNull("no notification", alert);
        assertEquals(app.getString(R.string.email_subject), alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(CAMERA + ": "));
        assertNotNull(alert.getLargeIcon());
        // the big picture, from the camera's notification folder on Drive
        assertEquals(Notification.BigPictureStyle.class.getName(), alert.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getString(R.string.stop_detection), alert.actions[0].title.toString());

        // a "Live View" push (the camera's preview while a viewer is matched) updated the tile's camera
        CameraProperties tile = home.getCameraMap().values().iterator().next();
        assertNotNull(first(stored("fcm", "Live View")));
        assertEquals(128, tile.previewImage.getWidth());

        // "Stop detection": the camera disarms, its event ends and the clip goes to Drive
        MyApplication.getInstance().appComponents.appPrefs.setNotificationType(0);
        alert.actions[0].actionIntent.send();
        assertNotNull("no push to the camera", await(() -> first(stored("fcm", "c-s0_push")), 10000));
        host.pump(500);
        assertEquals(null, shown());
        // armed again (the tile thinks it still is: first off), a second event; no notification now
        if (tile.isSurveillanceOn) tile(R.id.motionDetect).performClick();
        host.pump(2000);
        tile(R.id.motionDetect).performClick();
        assertNotNull(await(() -> stored("fcm", subject).size() == 2 ? true : null, 20000));
        host.pump(1500);
        assertEquals(null, shown());
        tile(R.id.motionDetect).performClick();

        // the two clips on the viewer: order, next, share, delete one
        tile(R.id.cloud).performClick();
        host.pump(500);
        CloudView recordings = (CloudView) host.current();
        RecyclerView list = recordings.findViewById(R.id.recordingRecyclerView);
        CloudViewAdapter adapter = (CloudViewAdapter) list.getAdapter();
        assertNotNull("clips not listed", await(() -> {
            if (adapter.getItemCount() == 2) return true;
            recordings.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            host.pump(2000);
            return null;
        }, 60000));
        String newest = adapter.getCurrentSelected().getRecordingDateTime();
        recordings.onOptionsItemSelected(new RoboMenuItem(R.id.reverse_order));
        assertNotNull(await(() -> adapter.getCurrentSelected().getRecordingDateTime().equals(newest) ? null : true, 10000));
        list.getChildAt(1).performClick();
        assertEquals(newest, adapter.getCurrentSelected().getRecordingDateTime());
        // the player gets the downloaded clip (the app's "cloud" file on the phone's storage)
        assertNotNull(await(() -> {
            try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
                return files.anyMatch(f -> f.endsWith("cloud") && f.toFile().length() == adapter.getCurrentSelected().size) ? true : null;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        recordings.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(app).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));
        recordings.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        assertNotNull(await(() -> adapter.getItemCount() == 1 ? true : null, 10000));

        File mail = await(() -> first(stored("gmail", "Subject: " + subject)), 30000);
        assertNotNull("no e-mail sent", mail);
        MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties()), new FileInputStream(mail));
        assertEquals(ACCOUNT, ((InternetAddress) email.getAllRecipients()[0]).getAddress());
        assertTrue(((Multipart) email.getContent()).getBodyPart(1).getFileName().endsWith(".jpg"));
        // the camera's log file, in the other tab
        recordings.findViewById(R.id.recording_button).performClick();
        assertNotNull("no log listed", await(() -> adapter.getItemCount() >= 1 && !adapter.getCurrentSelected().isEventSession ? true : null, 10000));

        // back home: the tile counts the camera's one event in the cloud
        recordings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.pump(3000);
        TextView badge = (TextView) ((ViewGroup) tile(R.id.cloud).getParent()).getChildAt(1);
        assertEquals("1", badge.getText().toString());
    }

    /** A camera's push to an iPhone viewer (ios: token) is a message to that token. */
    @Test
    public void iosPushIsAMessageToItsToken() throws Exception {
        host.launch();
        host.signIn(true, false, 30000);
        FirebaseMessageSender.getInstance(MyApplication.getInstance().appComponents.userAuth).sendMessage(
                Collections.singletonList("iphone-token"), app.getString(R.string.email_subject), CAMERA + ": 2026-12-17 09:30:00", "", "", "", true);
        File push = await(() -> first(stored("fcm", "iphone-token")), 10000);
        assertNotNull("no push stored", push);
        JSONObject message = new JSONObject(new String(Files.readAllBytes(push.toPath()))).getJSONObject("message");
        assertEquals("iphone-token", message.getString("token"));
        assertEquals(CAMERA + ": 2026-12-17 09:30:00", message.getJSONObject("notification").getString("body"));
    }

    private void receive(String message) {
        Bundle data = new Bundle();
        data.putString("title", app.getString(R.string.email_subject));
        data.putString("message", message);
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Event pushes: the stop button only with the camera's token after '#', and the vibration chosen. */
    @Test
    public void eventPushesOfferStopOnlyWithTheCamerasTokenAndVibrateAsChosen() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MyApplication.getInstance().appComponents.appPrefs.setNotificationType(1);
        receive("porch: 2026-12-17 09:30:00");
        Notification alert = shown();
        assertEquals("porch: 2026-12-17 09:30:00", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(alert.actions);
        NotificationChannel channel = manager.getNotificationChannel(alert.getChannelId());
        assertTrue(channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
        assertArrayEquals(new long[] {0, 100, 200, 300}, channel.getVibrationPattern());
        // a camera with no name
        manager.cancelAll();
        receive(": 2026-12-17 09:30:00#camera-token");
        alert = shown();
        assertEquals(": 2026-12-17 09:30:00", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.stop_detection), alert.actions[0].title.toString());
    }

    private Notification gcmPush(String message) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(manager).size();
        new GcmMessageHandler.GcmBroadcastReceiver().onReceive(app, new Intent().putExtra("title", app.getString(R.string.email_subject)).putExtra("message", message));
        Robolectric.buildService(GcmMessageHandler.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        host.pumpUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf(manager).size() == before ? null : shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
    }

    /** The older GCM path: each push lets the phone sleep again, and each notification keeps its tap. */
    @Test
    public void gcmPushesReleaseTheWakeLockAndKeepEachNotificationsTap() throws Exception {
        MyApplication.getInstance().appComponents.appPrefs.setNotificationType(0);
        assertNull(gcmPush("porch: 2026-12-17 09:30:00#APA91x"));
        MyApplication.getInstance().appComponents.appPrefs.setNotificationType(1);
        Notification first = gcmPush("Motion at the porch#APA91x");
        assertEquals("Motion at the porch", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.stop_detection), first.actions[0].title.toString());
        Thread.sleep(5);
        gcmPush("porch: 2026-12-17 09:31:00#APA91x");
        assertFalse(shadowOf(first.contentIntent).isCanceled());
    }
}
