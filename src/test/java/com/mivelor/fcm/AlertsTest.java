package com.mivelor.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.CloudView;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.host.PhoneHost;
import com.mivelor.server.Outbox;
import com.mivelor.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.function.Supplier;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Motion alerts: the camera's e-mail and push, the viewer's notification, "Stop detection" (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static final String ACCOUNT = "owner@example.com";
    private final long start = System.currentTimeMillis();
    private final PhoneHost host = new PhoneHost(System.out);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // one test is one phone: the sender made by an earlier test's phone is gone with it
        ReflectionHelpers.setStaticField(FirebaseMessageSender.class, "instance", null);
    }

    @After
    public void tearDown() {
        host.shutdown();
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

    private JSONObject pushTo(String token, String containing) {
        File file = stored("fcm", containing);
        try {
            JSONObject message = file == null ? null : new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject("message");
            return message != null && message.getString("token").equals(token) ? message.getJSONObject("data") : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void motionOnTheArmedCameraMailsAndPushesAndStopDetectionDisarmsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_email_alert), true).commit();
        AppPrefs prefs = new AppPrefs(app);
        prefs.setIsMotionDetectionEnabled(true);
        prefs.setMatchGcmId("viewer-token");   // as the viewer's fcm_bg- left it
        host.launch();
        host.signIn(false, false, 30000);
        String subject = app.getString(R.string.email_subject);

        File mail = await(() -> stored("gmail", "Subject: " + subject), 60000);
        assertNotNull("no e-mail sent", mail);
        MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties()), new FileInputStream(mail));
        assertEquals(ACCOUNT, ((InternetAddress) email.getFrom()[0]).getAddress());
        assertEquals(ACCOUNT, ((InternetAddress) email.getAllRecipients()[0]).getAddress());
        Part frame = ((Multipart) email.getContent()).getBodyPart(1);
        assertTrue(frame.getFileName().endsWith(".jpg"));
        assertEquals(0xff, frame.getInputStream().read());

        AppPrefs camera = MyApplication.getInstance().appComponents.appPrefs;
        JSONObject push = await(() -> pushTo("viewer-token", subject), 10000);
        assertNotNull("no push sent", push);
        assertTrue(push.getString("message").startsWith(camera.getCameraName() + ": "));
        assertTrue(push.getString("message").endsWith("#" + camera.getFcmToken()));
        assertTrue(push.getString("image").length() > 100);

        // the viewer's "Stop detection" sends c-s0_push to the camera's token; the camera disarms
        new NotificationReceiver().onReceive(app, new Intent().setAction(camera.getFcmToken() + ",1"));
        assertTrue(await(() -> camera.getIsMotionDetectionEnabled() ? null : true, 10000));
    }

    @Test
    public void aMotionPushShowsTheEventWhoseStopActionPushesTheCamera() throws Exception {
        host.launch();
        host.signIn(true, false, 30000);
        AppPrefs prefs = MyApplication.getInstance().appComponents.appPrefs;
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 20, thumb);
        // what the camera sends on a motion event
        FirebaseMessageSender.getInstance(MyApplication.getInstance().appComponents.userAuth).sendMessage(
                Collections.singletonList(prefs.getFcmToken()), app.getString(R.string.email_subject),
                "Porch: 2026-12-17 09:30:00#camera-token", "", Base64.encode(thumb.toByteArray()), "", false);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = await(() -> shadowOf(manager).getAllNotifications().stream().findFirst().orElse(null), 10000);
        assertNotNull("no notification", shown);
        assertEquals(app.getString(R.string.email_subject), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Porch: 2026-12-17 09:30:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.getLargeIcon());
        assertEquals(app.getString(R.string.stop_detection), shown.actions[0].title.toString());

        shown.contentIntent.send();
        host.pump(500);
        assertTrue(host.current() instanceof CloudView);

        shown.actions[0].actionIntent.send();
        JSONObject stop = await(() -> pushTo("camera-token", "c-s0_push"), 10000);
        assertNotNull("no push to the camera", stop);
        assertEquals("c-s0_push", stop.getString("control"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
