package com.mivelor.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivelor.fcm.FirebaseMessageSender;
import com.mivelor.host.PhoneHost;
import com.google.android.material.navigation.NavigationView;
import com.mivelor.preference.CameraPreference;
import com.mivelor.preference.ViewerPreference;
import com.mivelor.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

/**
 * Issue 7 from the viewer (this phone), with a camera phone (a second process) on the account: the
 * home row's motion switch and settings, live view's controls and talk-back. What the camera does
 * is read from its log (target/phone-camera.log): what it sends and what it logs. Then the viewer's
 * own settings: the share list and the notification type.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    private static final String OWNER = "owner@example.com";
    private static final String CAMERA = "robolectric";
    private static final File CAMERA_LOG = new File("target/phone-camera.log");
    private final PhoneHost host = new PhoneHost(System.out);
    private Process camera;

    @After
    public void tearDown() {
        host.shutdown();
        if (camera != null) camera.destroy();
    }

    private UserView liveView() {
        host.tapCamera(CAMERA);
        host.pump(200);
        UserView live = (UserView) host.current();
        ImageView image = live.findViewById(R.id.liveImage);
        assertTrue(host.pumpUntil(() -> image.getDrawable() instanceof BitmapDrawable, 40000));
        return live;
    }

    private static boolean cameraLogged(String text) {
        return PhoneHost.logged(CAMERA_LOG, text);
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.getHeight() / 2f, 0));
    }

    private static int shown(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void viewerControlsTheCameraFromHomeAndLiveView() throws Exception {
        // this phone last showed another camera's settings: high motion sensitivity
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_motion_sensitivity), app.getString(R.string.cq_high)).commit();
        camera = PhoneHost.startPhone("camera", OWNER, 180, CAMERA_LOG);
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        assertTrue(host.pumpUntil(() -> !home.getCameraMap().isEmpty() && home.getCameraMap().values().iterator().next().settings != null
                && home.findViewById(R.id.title) != null, 60000));

        // home row: the motion switch arms the camera; settings show the camera's, and high video quality goes to it
        host.tile(CAMERA).findViewById(R.id.motionDetect).performClick();
        host.tile(CAMERA).findViewById(R.id.settings).performClick();
        host.pump(500);
        CameraPreference settings = (CameraPreference) host.current();
        assertEquals(app.getString(R.string.cq_medium), settings.findPreference(app.getString(R.string.key_motion_sensitivity)).getSummary());
        PhoneHost.tapPreference(settings, R.string.key_compression_quality);
        AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(quality).clickOnItem(1);
        // the list posts its dismissal to the dialog's window, which Robolectric never attaches
        quality.dismiss();
        host.pump(200);
        settings.onBackPressed();
        // the camera restarts its camera with it, then reports its settings and armed state
        assertTrue(host.pumpUntil(() -> cameraLogged(":rs-"), 15000));
        assertTrue(host.pumpUntil(() -> cameraLogged("\"" + app.getString(R.string.key_compression_quality_bool) + "\":true"), 10000));
        assertTrue(host.pumpUntil(() -> cameraLogged(":c-s1;"), 15000));

        // live view: the camera's armed state is shown
        UserView live = liveView();
        View motion = live.findViewById(R.id.motionDetect);
        assertTrue(host.pumpUntil(() -> shown(motion) == R.drawable.motiondetect_on, 15000));
        // the camera phone's battery (80 %)
        TextView battery = live.findViewById(R.id.batteryText);
        assertTrue(host.pumpUntil(() -> live.getString(R.string.battery_level, 80).contentEquals(battery.getText()), 15000));
        // night mode and the front camera: the camera restarts its camera for each
        host.tap(live.findViewById(R.id.nightButton));
        host.pump(4000);
        host.tap(live.findViewById(R.id.reverseCameraButton));
        host.pump(4000);
        host.tap(live.findViewById(R.id.lightButton));
        assertEquals(R.drawable.flashlight_on, shown(live.findViewById(R.id.lightButton)));
        host.tap(live.findViewById(R.id.recordButton));
        SeekBar zoom = live.findViewById(R.id.zoomBar);
        touch(zoom, MotionEvent.ACTION_DOWN, zoom.getWidth() / 2f);
        touch(zoom, MotionEvent.ACTION_MOVE, zoom.getWidth() / 2f + 1);
        touch(zoom, MotionEvent.ACTION_UP, zoom.getWidth() / 2f + 1);
        host.tap(live.findViewById(R.id.focusButton));
        // disarmed, then armed again watching only the top row
        host.tap(motion);
        assertEquals(R.drawable.motiondetect_off, shown(motion));
        motion.performLongClick();
        ViewGroup grid = live.findViewById(R.id.mygrid);
        for (int cell = 10; cell < 60; cell++) touch(grid.getChildAt(cell), MotionEvent.ACTION_DOWN, 1);
        host.tap(motion);
        assertEquals(R.drawable.motiondetect_on, shown(motion));
        // talk-back: the first press asks for the microphone; then the viewer's microphone is played on the camera
        View talk = live.findViewById(R.id.talkButton);
        PhoneHost.touch(talk, MotionEvent.ACTION_DOWN);
        PhoneHost.touch(talk, MotionEvent.ACTION_UP);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
        host.pump(300);
        PhoneHost.touch(talk, MotionEvent.ACTION_DOWN);
        host.pump(3000);
        PhoneHost.touch(talk, MotionEvent.ACTION_UP);
        assertTrue(host.pumpUntil(() -> cameraLogged("NewSoundTrackReady"), 15000));
        // the front camera was opened
        assertTrue(cameraLogged("cameraId = 1"));

        // back home, the camera reports its torch on; live view again shows the camera's state
        live.onBackPressed();
        assertTrue(host.pumpUntil(() -> cameraLogged(";l1;"), 15000));
        host.pump(2000);
        UserView again = liveView();
        assertTrue(host.pumpUntil(() -> shown(again.findViewById(R.id.recordButton)) == R.drawable.record_on, 10000));
        assertEquals(R.drawable.motiondetect_on, shown(again.findViewById(R.id.motionDetect)));
        assertEquals("1111111111" + "0".repeat(50), UserView.GridMask);
        assertEquals(again.getString(R.string.night_mode_on), ((TextView) again.findViewById(R.id.nightButton)).getText().toString());
        assertEquals(zoom.getProgress(), ((SeekBar) again.findViewById(R.id.zoomBar)).getProgress());
    }

    private void pickNotification(ViewerPreference settings, int item) {
        PhoneHost.tapPreference(settings, R.string.key_event_notification);
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(type).clickOnItem(item);
        type.dismiss();
        host.pump(200);
    }

    /** The owner, signed in on the viewer phone, opens the settings screen from home's menu. */
    private ViewerPreference viewerSettings() throws Exception {
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        ((NavigationView) host.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        host.pump(500);
        return (ViewerPreference) host.current();
    }

    /** The share list edited as the settings screen is recreated (the phone turned) is kept. */
    @Test
    public void shareListEditedAsTheSettingsScreenIsRecreatedIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViewerPreference settings = viewerSettings();
        PhoneHost.tapPreference(settings, R.string.key_shareview);
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.txtshareto)).setText("friend@example.com");
        share.findViewById(R.id.addtoshare).performClick();
        settings.recreate();
        host.pump(500);
        assertEquals("friend@example.com:", app.getSharedPreferences(app.getString(R.string.key_prefs), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.key_shareview), ""));
    }

    @Test
    public void viewerSettingsKeepTheShareListAndTheNotificationType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViewerPreference settings = viewerSettings();
        // live view shared with a friend's account: kept for the next start
        PhoneHost.shareTo(settings, "Friend@example.com");
        host.pump(200);
        assertEquals(app.getString(R.string.pref_share_live_view_restart_toast), ShadowToast.getTextOfLatestToast());
        // events vibrate: the phone vibrates the pattern as it is chosen
        pickNotification(settings, 1);
        assertEquals(app.getString(R.string.notification_vibration), settings.findPreference(app.getString(R.string.key_event_notification)).getSummary());
        assertArrayEquals(new long[] {0, 100, 200, 300}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // none: a camera's motion event shows nothing
        pickNotification(settings, 0);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 20, thumb);
        FirebaseMessageSender.getInstance(MyApplication.getInstance().appComponents.userAuth).sendMessage(
                Collections.singletonList(MyApplication.getInstance().appComponents.appPrefs.getFcmToken()),
                app.getString(R.string.email_subject), "porch: 2026-12-17 09:30:00#camera-token", "", Base64.encode(thumb.toByteArray()), "", false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.pump(5000);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
