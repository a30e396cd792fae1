package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivelor.host.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Issue 7 from the viewer: live view's controls, the home row's motion switch and settings. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    private static final String OWNER = "owner@example.com";
    private static final File CAMERA_LOG = new File("target/phone-camera.log");
    private final PhoneHost host = new PhoneHost(System.out);
    private Process camera;

    @After
    public void tearDown() {
        host.shutdown();
        if (camera != null) camera.destroy();
    }

    private HomeActivity home() throws Exception {
        camera = PhoneHost.startPhone("camera", OWNER, 150, CAMERA_LOG);
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        assertTrue(host.pumpUntil(() -> !home.getCameraMap().isEmpty() && home.findViewById(R.id.title) != null, 60000));
        return home;
    }

    private UserView liveView() {
        host.tapCamera("robolectric");
        host.pump(200);
        UserView live = (UserView) host.current();
        ImageView image = live.findViewById(R.id.liveImage);
        assertTrue(host.pumpUntil(() -> image.getDrawable() instanceof BitmapDrawable, 40000));
        return live;
    }

    private boolean cameraLogged(String text) {
        try {
            return new String(Files.readAllBytes(CAMERA_LOG.toPath()), "ISO-8859-1").contains(text);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.getHeight() / 2f, 0));
    }

    private static int shown(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void liveViewControlsChangeTheCameraAndItsStateComesBack() throws Exception {
        home();
        UserView live = liveView();
        // night mode and the front camera: the camera restarts its camera for each
        live.findViewById(R.id.nightButton).performClick();
        host.pump(5000);
        live.findViewById(R.id.reverseCameraButton).performClick();
        host.pump(5000);
        live.findViewById(R.id.lightButton).performClick();
        live.findViewById(R.id.recordButton).performClick();
        SeekBar zoom = live.findViewById(R.id.zoomBar);
        touch(zoom, MotionEvent.ACTION_DOWN, zoom.getWidth() / 2f);
        touch(zoom, MotionEvent.ACTION_MOVE, zoom.getWidth() / 2f + 1);
        touch(zoom, MotionEvent.ACTION_UP, zoom.getWidth() / 2f + 1);
        live.findViewById(R.id.focusButton).performClick();
        // the mask: only the top row watched, then armed
        live.findViewById(R.id.motionDetect).performLongClick();
        ViewGroup grid = live.findViewById(R.id.mygrid);
        for (int cell = 10; cell < 60; cell++) touch(grid.getChildAt(cell), MotionEvent.ACTION_DOWN, 1);
        live.findViewById(R.id.motionDetect).performClick();
        assertEquals(R.drawable.motiondetect_on, shown(live.findViewById(R.id.motionDetect)));
        // talk-back: the viewer's microphone is played on the camera
        View talk = live.findViewById(R.id.talkButton);
        touch(talk, MotionEvent.ACTION_DOWN, 1);
        host.pump(3000);
        touch(talk, MotionEvent.ACTION_UP, 1);
        assertTrue(host.pumpUntil(() -> cameraLogged("NewSoundTrackReady"), 5000));
        assertTrue(cameraLogged("cameraId = 1"));
        // live view again: what the camera reports is shown
        live.onBackPressed();
        host.pump(2000);
        UserView again = liveView();
        assertTrue(host.pumpUntil(() -> shown(again.findViewById(R.id.recordButton)) == R.drawable.record_on, 10000));
        assertEquals(R.drawable.flashlight_on, shown(again.findViewById(R.id.lightButton)));
        assertEquals(R.drawable.motiondetect_on, shown(again.findViewById(R.id.motionDetect)));
        assertEquals("1111111111" + "0".repeat(50), UserView.GridMask);
        assertEquals(again.getString(R.string.night_mode_on), ((TextView) again.findViewById(R.id.nightButton)).getText().toString());
        assertEquals(zoom.getProgress(), ((SeekBar) again.findViewById(R.id.zoomBar)).getProgress());
    }
}
