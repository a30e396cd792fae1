/*
 * Checks the camera's Encoder, Decoder and audio decoder under Robolectric on 320×240 frames. One
 * test builds a four-colour NV21 frame, encodes it, feeds the captured packet to a live-view
 * decoder, and samples the shown bitmap. Others cover the audio decoder resuming after a gap, and
 * rotation, brightness, night vision and watermarking on raw frames. The motion helper runs a
 * Device scene through detection with and without a cell mask. Each test that touches the app
 * shuts the PhoneHost down afterwards.
 */
package com.mivelor.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mivelor.host.Device;
import com.mivelor.host.PhoneHost;
import com.mivelor.model.CameraSettings.MotionDetectionSentivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The camera's frames through the codec natives: carried to the viewer, image work, motion (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    private static final int W = 320, H = 240;
    private final PhoneHost host = new PhoneHost(System.out);

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** As CamService makes it: height first, audio off, normal quality. */
    private static Encoder encoder() {
        return new Encoder(H, W, true, 30, 0);
    }

    @Test
    public void aCameraFrameIsShownAsTheSamePictureInLiveView() throws Exception {
        SignedIn.as("owner@example.com", true);
        Activity live = host.start(new Intent(RuntimeEnvironment.getApplication(), UserView.class)
                .putExtra(UserView.EXTRA_CAMERA_ID, "/camera/Porch_1234"));
        UserService viewer = Robolectric.buildService(UserService.class).create().get();
        // the camera's picture: red, green, blue and grey quarters (NV21, full range)
        int[][] yuv = {{76, 85, 255}, {150, 44, 21}, {29, 255, 107}, {128, 128, 128}};
        int[] rgb = {0xff0000, 0x00ff00, 0x0000ff, 0x808080};
        // Luma plane of W*H bytes, then half-resolution chroma; 320*240*3/2 = 115200 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Quarter index: the top half picks 0 or 1 and the bottom half 2 or 3, with the
                // right half adding 1, matching rgb's order.
                int[] c = yuv[(y < H / 2 ? 0 : 2) + (x < W / 2 ? 0 : 1)];
                frame[y * W + x] = (byte) c[0];
                // NV21 keeps V before U, so c[2] goes first; each 2×2 pixel block shares one pair,
                // e.g. (x=5, y=3) writes offset W*H + 320 + 4.
                frame[W * H + y / 2 * W + x / 2 * 2] = (byte) c[2];
                frame[W * H + y / 2 * W + x / 2 * 2 + 1] = (byte) c[1];
            }
        }
        final List<byte[]> sent = new ArrayList<>();
        // Captures the encoded packets instead of writing them anywhere, so the viewer side can be
        // fed the exact bytes.
        Encoder camera = new Encoder(H, W, true, 30, 0) {
            @Override
            public void WriteRawVideoFrame(byte[] packet, long pts) {
                sent.add(packet);   // what CamService sends to the viewer
            }
        };
        camera.videoBuf.put(frame);
        assertEquals(1.5, camera.WriteVideoFrame(1500), 0);
        // the viewer, as UserService does on the camera's size and on each frame
        UserService.NewImageCallback shown = viewer.new NewImageCallback();
        // The decoder is kept locally and also stored in UserService's static field.
        Decoder decoder = UserService.mDecoder = new Decoder(0, 0);
        decoder.addImageCallBack(shown, W, H);
        // the decoder starts once more than 15 KB came: the same frame again and again
        for (int bytes = 0; bytes <= 15 * 1024; bytes += sent.get(0).length) {
            decoder.writeFifoBuf2(sent.get(0), sent.get(0).length, 0);
        }
        ImageView image = live.findViewById(R.id.liveImage);
        // Pumps the main looper for up to 5 s until the decoded picture has reached the ImageView.
        for (long end = System.currentTimeMillis() + 5000; !(image.getDrawable() instanceof BitmapDrawable)
                && System.currentTimeMillis() < end; ) {
            host.pump(50);
        }
        decoder.releaseDecoder();
        shown.close();
        Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(W, picture.getWidth());
        assertEquals(H, picture.getHeight());
        for (int q = 0; q < 4; q++) {
            // Samples each quarter's centre: q=0 at (80,60), q=1 at (240,60), q=2 at (80,180) and
            // q=3 at (240,180).
            int pixel = picture.getPixel(q % 2 == 0 ? W / 4 : 3 * W / 4, q < 2 ? H / 4 : 3 * H / 4);
            // Shifts of 0, 8 and 16 compare the blue, green and red bytes, each within 10 of the
            // colour.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals("quarter " + q, rgb[q] >> shift & 0xff, pixel >> shift & 0xff, 10);
            }
        }
    }

    /** Live view's sound plays again when the camera's sound comes back after a pause of over 5 s (issue 23). */
    @Test
    public void soundPlaysAgainAfterAPauseInTheStream() throws Exception {
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        TWAudioDecoder sound = new TWAudioDecoder(8000);
        // The first pass starts at once; the second follows a 6 s sleep, which is longer than the
        // 5 s pause.
        for (int pause : new int[] {0, 6000}) {
            Thread.sleep(pause);
            played.clear();
            // Three 2048-byte silent buffers with pts 0, 1 and 2; each pass then waits up to 3 s
            // for any played data.
            for (int pts = 0; pts < 3; pts++) {
                sound.NewSoundTrackReady(ByteBuffer.wrap(new byte[2048]), 2048, pts);
            }
            for (long end = System.currentTimeMillis() + 3000; played.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            assertFalse("after a pause of " + pause + " ms", played.isEmpty());
        }
        sound.stop();
    }

    @Test
    public void framesAreTurnedMeasuredBrightenedAtNightAndMarked() throws Exception {
        Encoder encoder = encoder();
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, (byte) 30);
        frame[0] = (byte) 200;
        frame[W * H] = 10;
        frame[W * H + 1] = 20;
        byte[] original = frame.clone();
        encoder.rotate180(frame);
        // The top-left luma moves to the last luma byte, and the first chroma pair moves to the
        // end in its own order.
        assertEquals(200, frame[W * H - 1] & 0xff);
        assertEquals(10, frame[frame.length - 2]);
        assertEquals(20, frame[frame.length - 1]);
        encoder.rotate180(frame);
        assertArrayEquals(original, frame);

        // Only luma counts: one pixel raised from 30 to 200 adds 170 over the 76800 luma samples.
        assertEquals(30 + 170.0 / (W * H), encoder.getAvgIntensity(frame), 1e-9);
        encoder.getNightVision(frame);
        // Night vision lifted the 30s to 100 and clipped the 200 at 255; the second call below
        // must leave that frame as it is.
        assertEquals(100, frame[1] & 0xff);
        assertEquals(255, frame[0] & 0xff);
        byte[] day = frame.clone();
        encoder.getNightVision(frame);
        assertArrayEquals(day, frame);

        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("logo.yuv");
        byte[] logo = new byte[in.available()];
        in.read(logo);
        encoder.addWatermark(frame, logo, 100, 25, 25);
        // The 100×25 logo sits 8 px in from the right and bottom, so x0 = 212 and y0 = 207.
        int x0 = W - 100 - 8, y0 = H - 25 - 8;
        // The luma there is 100 after night vision; the expected value is a 75/25 blend of that
        // with the logo byte.
        assertEquals((100 * 75 + (logo[12 * 100 + 50] & 0xff) * 25) / 100, frame[(y0 + 12) * W + x0 + 50] & 0xff);
        // The row just above the logo keeps its night-vision value.
        assertEquals(100, frame[(y0 - 1) * W + x0 + 50] & 0xff);
    }

    @Test
    public void aMovingShapeIsMotionAndAStillSceneIsNot() {
        Device scene = new Device();
        scene.still = true;
        assertEquals(0, motion(scene, null));
        scene.still = false;
        assertTrue(motion(scene, null) > 0);
    }

    @Test
    public void motionOnlyInMaskedOffCellsIsNotMotion() {
        Device scene = new Device();
        char[] mask = new char[60];
        Arrays.fill(mask, '0');
        // Cells 0–29 are watched; cells 42, 43 and 53 fall outside them, while 12, 13 and 23 fall
        // inside.
        Arrays.fill(mask, 0, 30, '1');   // the upper half is watched
        scene.cells = new int[] {42, 43, 53};
        assertEquals(0, motion(scene, new String(mask)));
        scene.cells = new int[] {12, 13, 23};
        assertTrue(motion(scene, new String(mask)) > 0);
    }

    /**
     * Frames of the scene through motion detection with CamService's thresholds (medium
     * sensitivity): a new background first, then 8 frames; how many of those were motion.
     */
    private static int motion(Device scene, String mask) {
        Encoder encoder = encoder();
        MotionDetectionSentivity sensitivity = MotionDetectionSentivity.MEDIUM;
        // The thresholds shrink with the watched share: the 30-cell mask above halves both.
        int watched = mask == null ? 60 : mask.replace("0", "").length();
        // Quarter-frame pixel count, 19200, times the sensitivity's low bound.
        double low = (double) (W * H / 4) * sensitivity.low * watched / 60.0;
        double high = (double) (W * H / 4) * sensitivity.high * watched / 60.0;
        double ratio = 100.0 * sensitivity.high / 2.0;
        int detected = 0;
        // Frame 0 is passed as the new background and its hit is dropped, so the result sums only
        // frames 1 to 8.
        for (int i = 0; i <= 8; i++) {
            byte[] frame = scene.frame(W, H);
            int hit = mask == null ? encoder.isMotionDetected(frame, i == 0, low, high, ratio)
                    : encoder.isMotionDetectedZone(frame, i == 0, low, high, ratio, mask, false);
            if (i > 0) detected += hit;
        }
        return detected;
    }
}
