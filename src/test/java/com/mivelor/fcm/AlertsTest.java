package com.mivelor.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.CloudView;
import com.mivelor.cam.HomeActivity;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.host.PhoneHost;
import com.mivelor.server.Outbox;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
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

    @After
    public void tearDown() {
        host.shutdown();
        if (camera != null) camera.destroy();
    }

    private <T> T await(Supplier<T> found, long millis) {
        long end = System.currentTimeMillis() + millis;
        T result;
        while ((result = found.get()) == null && System.currentTimeMillis() < end) host.pump(200);
        return result;
    }

    /** A file the stand-in stored in folder during this test, or null. */
    private File stored(String folder, String containing) {
        File[] files = Outbox.DIR.resolve(folder).toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                if (file.lastModified() >= start && new String(Files.readAllBytes(file.toPath())).contains(containing)) return file;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The data of a push stored for the token (the last one with the text), or null. */
    private JSONObject pushTo(String token, String containing) {
        File file = stored("fcm", containing);
        try {
            JSONObject message = file == null ? null : new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject("message");
            return message != null && message.getString("token").equals(token) ? message.getJSONObject("data") : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
        camera = PhoneHost.startPhone("camera", ACCOUNT, 240, new File("target/phone-camera.log"), app.getString(R.string.key_email_alert));
        host.launch();
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        assertNotNull("camera not online", await(() -> home.getCameraMap().isEmpty() ? null : home.findViewById(R.id.title), 60000));

        // arm it: the device's moving square is a motion event at once
        tile(R.id.motionDetect).performClick();

        Notification alert = await(this::shown, 30000);
        assertNotNull("no notification", alert);
        assertEquals(app.getString(R.string.email_subject), alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(CAMERA + ": "));
        assertNotNull(alert.getLargeIcon());
        // the big picture, from the camera's notification folder on Drive
        assertEquals(Notification.BigPictureStyle.class.getName(), alert.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getString(R.string.stop_detection), alert.actions[0].title.toString());

        File mail = await(() -> stored("gmail", "Subject: " + app.getString(R.string.email_subject)), 40000);
        assertNotNull("no e-mail sent", mail);
        MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties()), new FileInputStream(mail));
        assertEquals(ACCOUNT, ((InternetAddress) email.getAllRecipients()[0]).getAddress());
        assertTrue(((Multipart) email.getContent()).getBodyPart(1).getFileName().endsWith(".jpg"));

        // "Stop detection": the camera disarms, its event ends and the clip goes to Drive
        alert.actions[0].actionIntent.send();
        assertNotNull("no push to the camera", await(() -> stored("fcm", "c-s0_push"), 10000));
        host.pump(500);
        assertEquals(null, shown());

        tile(R.id.cloud).performClick();
        host.pump(500);
        CloudView recordings = (CloudView) host.current();
        RecyclerView list = recordings.findViewById(R.id.recordingRecyclerView);
        assertNotNull("no clip listed", await(() -> {
            if (list.getAdapter().getItemCount() == 1) return true;
            recordings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
            host.pump(2000);
            return null;
        }, 60000));
    }
}
