package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.google.android.material.navigation.NavigationView;
import com.mivelor.host.PhoneHost;
import com.mivelor.host.ShadowLoadingSoundPool;
import com.mivelor.util.EncryptUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera phone's own jobs, and its answers to a viewer's commands through the broker (issue 7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraFeaturesTest {

    private static final String VIEWER = "/viewer/viewer_test";
    private final PhoneHost host = new PhoneHost(System.out);
    /** What the camera sends the viewer. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private MqttClient viewer;
    private String camera;
    private AppPrefs appPrefs;

    @Before
    public void setUp() throws Exception {
        // the camera's sound is off (one microphone recorder at a time)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_disable_audio), true).commit();
        host.launch();
        host.signIn(false, false, 10000);
        appPrefs = MyApplication.getInstance().appComponents.appPrefs;
        assertTrue(host.pumpUntil(() -> host.current() instanceof CamView && MyApplication.getInstance().appComponents.camService != null
                && MyApplication.getInstance().comManager.isOnline(false), 10000));
        camera = appPrefs.getCameraName() + "_" + appPrefs.getUUID();
        viewer = new MqttClient("tcp://127.0.0.1:1883", "viewer_test", new MemoryPersistence());
        viewer.connect();
        // what it says, not the frames it relays
        viewer.subscribe(appPrefs.getUserID() + VIEWER, 2, (topic, message) -> {
            if (message.getPayload().length < 2000) received.add(new String(message.getPayload()));
        });
        // a viewer in live view: the camera matches it and sends its state
        send("c-hey:" + EncryptUtil.createMapping(camera.substring(camera.indexOf("_"))));
        send("c-h0");
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":set-"), 15000));
        // the power-saving countdown shows: the bottom panel has slid up 57 dp, and stays up
        View panel = host.current().findViewById(R.id.bottom_panel);
        assertTrue(host.pumpUntil(() -> panel.getTranslationY() <= -57 * panel.getResources().getDisplayMetrics().density, 9000));
    }

    @After
    public void tearDown() throws Exception {
        if (viewer != null) viewer.disconnect();
        host.shutdown();
    }

    private void send(String body) throws Exception {
        viewer.publish(appPrefs.getUserID() + "/camera/" + camera, (VIEWER + ":" + body).getBytes(), 2, false);
    }

    private boolean sent(String prefix) {
        return received.stream().anyMatch(m -> m.startsWith(prefix));
    }

    /** Bytes in the recordings (log folder) under the directory. */
    private static long recorded(File dir) {
        long bytes = 0;
        for (File file : dir.listFiles()) {
            bytes += file.isDirectory() ? recorded(file) : file.getParentFile().getName().equals("log") ? file.length() : 0;
        }
        return bytes;
    }

    /** The user's tap on an item of the drawer. */
    private void drawer(int item) {
        ((NavigationView) host.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** The user's tap on the bar at the given part of its width (through the window, where the bar lies on screen). */
    private static void drag(SeekBar bar, float part) {
        float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        PhoneHost.touch(bar, MotionEvent.ACTION_DOWN, x);
        PhoneHost.touch(bar, MotionEvent.ACTION_UP, x);
    }

    /** Whether a sound pool made after the first `after` ones played the siren. */
    private static boolean sirenSounded(int after) {
        List<ShadowSoundPool> pools = ShadowLoadingSoundPool.pools;
        return pools.subList(after, pools.size()).stream().anyMatch(pool -> pool.wasResourcePlayed(R.raw.siren));
    }

    /** The account's files on the Drive stand-in in the app's folder of that name: title to content. */
    private Map<String, Path> drive(String folder) throws IOException {
        Path dir = Paths.get("target/services/drive", appPrefs.getUserID());
        Map<String, Properties> byId = new HashMap<>();
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.toString().endsWith(".properties")) continue;
                Properties file = new Properties();
                try (Reader reader = Files.newBufferedReader(f)) {
                    file.load(reader);
                }
                byId.put(file.getProperty("id"), file);
            }
        }
        Map<String, Path> in = new HashMap<>();
        for (Properties file : byId.values()) {
            Properties parent = byId.get(file.getProperty("parent"));
            if (parent != null && folder.equals(parent.getProperty("title"))) in.put(file.getProperty("title"), dir.resolve(file.getProperty("id")));
        }
        return in;
    }

    @Test
    public void motionInsideTheMaskStartsAnEventButAStillSceneOrMotionOutsideDoesNot() throws Exception {
        // the siren turned on by the viewer's settings sounds at the event
        String key = host.current().getString(R.string.key_play_siren);
        int pools = ShadowLoadingSoundPool.pools.size();
        send("set-" + appPrefs.convertSettingsToString().replace("\"" + key + "\":false", "\"" + key + "\":true"));
        assertTrue(host.pumpUntil(() -> appPrefs.getCameraSettings().isPlaySiren, 9000));
        host.device.still = true;
        host.device.cells = new int[] {52, 53, 54, 55};
        CamView camView = (CamView) host.current();
        camView.findViewById(R.id.armButton).performClick();
        // the user leaves only the top row watched
        ViewGroup grid = camView.findViewById(R.id.mygrid);
        for (int cell = 10; cell < 60; cell++) {
            long t = SystemClock.uptimeMillis();
            grid.getChildAt(cell).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-mdz:1111111111" + "0".repeat(50)), 15000));
        host.pump(3000);
        host.device.still = false;
        host.pump(3000);
        assertFalse(sent("/camera/" + camera + ":m-"));
        host.device.cells = new int[] {2, 3, 4, 5};
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":m-"), 15000));
        assertTrue(host.pumpUntil(() -> sirenSounded(pools), 15000));
    }

    @Test
    public void anEventWithNoViewerIsKeptAsAClipAndToldLaterAndRecordingsGoUpIn5MBFiles() throws Exception {
        CamView camView = (CamView) host.current();
        // the viewer leaves; the user arms the whole picture and the square moves
        send("off");
        host.pump(500);
        Map<String, Path> logs = drive("log");
        host.tap(camView.findViewById(R.id.armButton));
        assertTrue(host.pumpUntil(() -> appPrefs.getIsMotionDetectionEnabled(), 15000));
        host.pump(3000);
        host.tap(camView.findViewById(R.id.armButton));
        // the user records while the clip goes up (a grainy picture fills a 5 MB file in seconds)
        host.device.grainy = true;
        host.tap(camView.findViewById(R.id.recordButton));
        host.pump(3000);
        host.tap(camView.findViewById(R.id.recordButton));
        host.device.grainy = false;
        assertFalse(sent("/camera/" + camera + ":m-"));
        send("c-hey:" + EncryptUtil.createMapping(camera.substring(camera.indexOf("_"))));
        send("c-h0");
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":m-"), 15000));
        String event = received.stream().filter(m -> m.startsWith("/camera/" + camera + ":m-")).findFirst().get().split(":m-")[1];
        String clipName = "event_" + event + " " + appPrefs.getCameraName() + ".mp4";
        assertTrue(host.pumpUntil(() -> {
            try {
                return drive("event").containsKey(clipName) && drive("log").size() >= logs.size() + 2;
            } catch (IOException e) {
                return false;
            }
        }, 60000));
        // the clip holds the 5 s before the event and what followed until the disarm (packets of 12-byte
        // headers, pts at 6, each picture deflated)
        byte[] bytes = Files.readAllBytes(drive("event").get(clipName));
        java.nio.ByteBuffer clip = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int last = 0;
        for (int at = 0; at + 12 < bytes.length; ) {
            last = clip.getInt(at + 6);
            java.util.zip.Inflater picture = new java.util.zip.Inflater();
            picture.setInput(bytes, at + 12, bytes.length - at - 12);
            byte[] pixels = new byte[clip.getShort(at + 2) * clip.getShort(at + 4) * 3 / 2 + 1];
            while (!picture.finished() && !picture.needsInput()) picture.inflate(pixels);
            at = bytes.length - picture.getRemaining();
            picture.end();
        }
        assertTrue(last - clip.getInt(6) > 6000);
        // a full log file is closed at 5 MB and goes up, and the last one when recording stops
        Map<String, Path> now = drive("log");
        now.keySet().removeAll(logs.keySet());
        assertTrue(now.values().stream().anyMatch(f -> f.toFile().length() > CamService.MAX_LOG_FILE_SIZE));
    }

    @Test
    public void screenControlsSetTheCameraAndALowBatteryTurnsTheLightOff() throws Exception {
        CamView camView = (CamView) host.current();
        Camera camera = MyApplication.getInstance().appComponents.camera;
        drag(camView.findViewById(R.id.zoomBar), 0.5f);
        assertEquals(2, camera.getParameters().getZoom());
        assertTrue(host.pumpUntil(() -> sent("/camera/" + this.camera + ":c-zm50"), 9000));
        camView.findViewById(R.id.exposureButton).performClick();
        host.pump(200);
        drag(camView.findViewById(R.id.exposureSeekBar), 1f);
        assertEquals(camera.getParameters().getMaxExposureCompensation(), camera.getParameters().getExposureCompensation());
        camView.findViewById(R.id.mySurfaceView).performClick();
        assertTrue(org.robolectric.Shadows.shadowOf(camera).hasRequestedAutoFocus());
        drawer(R.id.nav_save_power);
        assertTrue(camView.findViewById(R.id.black_screen).isShown());
        camView.findViewById(R.id.black_screen).performClick();
        assertFalse(camView.findViewById(R.id.black_screen).isShown());
        camView.findViewById(R.id.reverseCameraButton).performClick();
        assertTrue(host.pumpUntil(() -> sent("/camera/" + this.camera + ":rs-"), 15000));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // with the light on and the battery at 10 %, the viewer's first relayed frame brings the report
        host.tap(camView.findViewById(R.id.lightButton));
        assertTrue(CamView.isLightOn);
        host.battery(10, false);
        send("i0-0@0");
        assertTrue(host.pumpUntil(() -> sent("/camera/" + this.camera + ":b-10:false"), 15000));
        assertTrue(host.pumpUntil(() -> sent("/camera/" + this.camera + ":c-l0") && !CamView.isLightOn, 9000));
    }

    @Test
    public void settingsFromTheDrawerSoundTheSirenKeepScheduleAndShareListAndTurnOnNightMode() throws Exception {
        drawer(R.id.nav_settings);
        assertTrue(host.pumpUntil(() -> host.current() instanceof PreferenceActivity, 9000));
        PreferenceActivity settings = (PreferenceActivity) host.current();
        int pools = ShadowLoadingSoundPool.pools.size();
        PhoneHost.tapPreference(settings, R.string.key_play_siren);
        assertTrue(host.pumpUntil(() -> sirenSounded(pools), 6000));
        PhoneHost.tapPreference(settings, R.string.key_night_vision);
        PhoneHost.tapPreference(settings, R.string.key_auto_detection);
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.EnableSchedule).performClick();
        ((TimePicker) schedule.findViewById(R.id.StartTimePicker)).setCurrentHour(22);
        ((TimePicker) schedule.findViewById(R.id.EndTimePicker)).setCurrentHour(6);
        schedule.dismiss();
        PhoneHost.shareTo(settings, "Friend@Example.com");
        host.pump(200);
        assertTrue(appPrefs.getIsAutoDetectionEnabled());
        assertEquals(22, appPrefs.getStartHour());
        assertEquals(6, appPrefs.getEndHour());
        assertEquals("friend@example.com:", settings.getSharedPreferences(settings.getString(R.string.key_prefs), 0)
                .getString(settings.getString(R.string.key_shareview), ""));
        // back on the camera, its frames turn dark: it goes into night mode
        settings.onBackPressed();
        assertTrue(host.pumpUntil(() -> host.current() instanceof CamView && host.service(CamService.class) != null, 15000));
        host.device.dark = true;
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-n1"), 24000));
    }

    /** A detection schedule that starts where it ends has no time to watch in: the camera stays unarmed (issue 23). */
    @Test
    public void aScheduleStartingWhereItEndsLeavesTheCameraUnarmed() throws Exception {
        String settings = appPrefs.convertSettingsToString();
        String auto = host.current().getString(R.string.key_enable_auto_detection);
        settings = settings.replace("\"" + auto + "\":false", "\"" + auto + "\":true");
        for (int hour : new int[] {R.string.key_start_time_hour, R.string.key_end_time_hour}) {
            String key = host.current().getString(hour);
            settings = settings.replaceAll("\"" + key + "\":\\d+", "\"" + key + "\":12");
        }
        send("set-" + settings);
        assertTrue(host.pumpUntil(() -> appPrefs.getIsAutoDetectionEnabled() && appPrefs.getStartHour() == 12 && appPrefs.getEndHour() == 12, 9000));
        // the schedule's first check runs 2 s after it is set
        host.pump(4000);
        assertFalse(appPrefs.getIsMotionDetectionEnabled());
    }

    @Test
    public void viewerCommandsChangeTheCameraAndComeBack() throws Exception {
        // the viewer arms the camera with its mask and disarms it
        String mask = "0".repeat(50) + "1".repeat(10);
        send("c-mdz:" + mask);
        assertTrue(host.pumpUntil(() -> appPrefs.getIsMotionDetectionEnabled() && mask.equals(appPrefs.getGridMask()), 9000));
        send("c-s0");
        assertTrue(host.pumpUntil(() -> !appPrefs.getIsMotionDetectionEnabled(), 9000));
        send("c-r1");
        host.pump(2000);
        assertTrue(host.pumpUntil(() -> recorded(Environment.getExternalStorageDirectory()) > 0, 9000));
        send("c-l1");
        assertTrue(host.pumpUntil(() -> CamView.isLightOn, 9000));
        send("c-h1");
        send("c-h0");
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-l1"), 9000));
        // The state goes out one message after another: c-r1 follows c-l1.
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-r1"), 9000));
    }
}
