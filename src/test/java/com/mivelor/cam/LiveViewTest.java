package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelor.host.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Issue 6: the viewer (this phone) and a camera (the start command, a second process) on one
 * account meet through the broker: home list and live view.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    private static final String OWNER = "owner@example.com";
    // the camera's name on a phone that has none set: the device's model
    private static final String CAMERA = "robolectric";

    private final PhoneHost host = new PhoneHost(System.out);
    private Process camera;

    @After
    public void tearDown() {
        host.shutdown();
        if (camera != null) camera.destroy();
    }

    private HomeActivity home(int cameraSeconds) throws Exception {
        camera = PhoneHost.startPhone("camera", OWNER, cameraSeconds, new File("target/phone-camera.log"));
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        // online: in the camera map, and its tile (with the camera's preview) on the list
        waitFor(60000, () -> !home.getCameraMap().isEmpty() && home.findViewById(R.id.title) != null);
        return home;
    }

    private void waitFor(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump(100);
        }
    }

    @Test
    public void homeListsTheCameraOnlineThenOffline() throws Exception {
        HomeActivity home = home(45);
        View offline = home.findViewById(R.id.still_connecting);
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(CAMERA, ((TextView) home.findViewById(R.id.title)).getText().toString());
        // the camera phone stops: its tile shows it offline
        waitFor(50000, () -> offline.getVisibility() == View.VISIBLE);
    }

    @Test
    public void cameraFrameIsShownInLiveView() throws Exception {
        home(120);
        host.tapCamera(CAMERA);
        host.pump(200);
        UserView live = (UserView) host.current();
        ImageView image = live.findViewById(R.id.liveImage);
        waitFor(40000, () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(640, frame.getWidth());
        // the device's bright square on its dark background
        boolean bright = false;
        for (int x = 0; x < frame.getWidth() && !bright; x += 4) {
            bright = Color.green(frame.getPixel(x, frame.getHeight() / 2)) > 200;
        }
        assertTrue(bright);
        // the decoder's frames per second and kbps
        TextView info = live.findViewById(R.id.infoText);
        waitFor(5000, () -> info.getText().length() > 0 && !info.getText().toString().startsWith(live.getString(R.string.video_info, 0, 0)));
    }
}
