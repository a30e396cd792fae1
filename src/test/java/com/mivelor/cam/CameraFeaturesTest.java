package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mivelor.host.PhoneHost;
import com.mivelor.util.EncryptUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera phone's own jobs, and its answers to a viewer's commands through the broker (issue 7). */
@RunWith(RobolectricTestRunner.class)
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
        viewer.subscribe(appPrefs.getUserID() + VIEWER, 2, (topic, message) -> received.add(new String(message.getPayload())));
        // a viewer in live view: the camera matches it and sends its state
        send("c-hey:" + EncryptUtil.createMapping(camera.substring(camera.indexOf("_"))));
        send("c-h0");
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":set-"), 5000));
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

    @Test
    public void motionInsideTheMaskStartsAnEventButAStillSceneOrMotionOutsideDoesNot() throws Exception {
        // the siren turned on by the viewer's settings sounds at the event
        String key = host.current().getString(R.string.key_play_siren);
        send("set-" + appPrefs.convertSettingsToString().replace("\"" + key + "\":false", "\"" + key + "\":true"));
        assertTrue(host.pumpUntil(() -> appPrefs.getCameraSettings().isPlaySiren, 3000));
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
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-mdz:1111111111" + "0".repeat(50)), 5000));
        host.pump(3000);
        host.device.still = false;
        host.pump(3000);
        assertFalse(sent("/camera/" + camera + ":m-"));
        host.device.cells = new int[] {2, 3, 4, 5};
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":m-"), 5000));
    }

    @Test
    public void viewerCommandsChangeTheCameraAndComeBack() throws Exception {
        send("c-r1");
        host.pump(2000);
        assertTrue(host.pumpUntil(() -> recorded(Environment.getExternalStorageDirectory()) > 0, 3000));
        send("c-l1");
        assertTrue(host.pumpUntil(() -> CamView.isLightOn, 3000));
        send("c-h1");
        send("c-h0");
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-l1"), 3000));
        // The state goes out one message after another: c-r1 follows c-l1.
        assertTrue(host.pumpUntil(() -> sent("/camera/" + camera + ":c-r1"), 3000));
    }
}
