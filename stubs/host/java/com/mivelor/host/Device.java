/*
 * Stand-in for the phone's camera sensor, microphone and screen surfaces, run by PhoneHost each
 * turn. It gives the shown screen's SurfaceViews their surface (surfaceCreated and surfaceChanged,
 * surfaceDestroyed when the screen goes), has a back camera that zooms and a front camera, pushes
 * NV21 frames of the open camera's preview size through its preview callback 10 times a second, and records a 440 Hz
 * tone: each recording AudioRecord gets a periodic notification every 100 ms and reads the samples
 * that real time has brought since its last read.
 * The picture: a dark checked background with a bright square moving across the middle, or going
 * from cell to cell, one a frame, through the given cells of the app's motion grid (10 across, 6
 * down, row * 10 + column); still holds the scene as it is, dark dims it to a tenth (night).
 */
package com.mivelor.host;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mivelor.cam.MyApplication;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    private static final int FPS = 10;
    private static final int AUDIO_PERIOD_MS = 100;

    /** Holds the scene still. */
    public volatile boolean still;
    /** The motion grid's cells the square moves through; null: across the whole picture. */
    public volatile int[] cells;
    /** The scene at night: a tenth of its brightness. */
    public volatile boolean dark;
    /** Sensor noise on every pixel: a picture that does not compress (a recording fills its 5 MB files). */
    public volatile boolean grainy;

    private int frameNo;
    private long nextFrame, nextAudio;
    private boolean started;
    private final Map<SurfaceHolder, SurfaceView> surfaces = new HashMap<>();
    /** Each recorder that has read: when it started and how many samples it has had. */
    private final Map<AudioRecord, long[]> recorders = Collections.synchronizedMap(new WeakHashMap<>());

    /** One turn: surfaces of the shown screen, a camera frame and the microphone when due. */
    public void step(Activity shown) {
        long now = System.currentTimeMillis();
        if (!started) {
            started = true;
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
            // the back camera zooms up to 4 times (each camera keeps its parameters between opens)
            Camera back = Camera.open(0);
            back.getParameters().unflatten(back.getParameters().flatten() + ";zoom-supported=true;max-zoom=4;zoom=0;zoom-ratios=100,150,200,300,400");
            back.release();
            ShadowAudioRecord.setSourceProvider(recorder -> {
                long[] state = recorders.computeIfAbsent(recorder, r -> new long[] {System.currentTimeMillis(), 0});
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        return tone(recorder, state, data, offset, size);
                    }
                };
            });
        }
        surfaces(shown);
        Camera camera = MyApplication.getInstance() == null || MyApplication.getInstance().appComponents == null
                ? null : MyApplication.getInstance().appComponents.camera;
        if (camera != null && now >= nextFrame && shadowOf(camera).isPreviewing()) {
            nextFrame = now + 1000 / FPS;
            Camera.Size size = camera.getParameters().getPreviewSize();
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
        }
        if (now >= nextAudio) {
            nextAudio = now + AUDIO_PERIOD_MS;
            List<AudioRecord> recording;
            synchronized (recorders) {
                recording = new ArrayList<>(recorders.keySet());
            }
            for (AudioRecord recorder : recording) {
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) continue;
                // what the audio driver does: a new position reached, on the handler the app gave
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(recorder)), ClassParameter.from(int.class, 3),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            }
        }
    }

    /** The next picture of the scene, NV21. */
    public byte[] frame(int w, int h) {
        byte[] f = new byte[w * h * 3 / 2];
        int n = still ? frameNo : frameNo++;
        int[] path = cells;
        java.util.Random noise = new java.util.Random(n);
        int side, x0, y0;
        if (path == null || path.length == 0) {
            side = h / 4;
            int travel = w - side, p = n * 16 % (2 * travel);
            x0 = p < travel ? p : 2 * travel - p;
            y0 = (h - side) / 2;
        } else {
            int cellW = w / 10, cellH = h / 6, cell = path[n % path.length];
            side = Math.min(cellW, cellH) * 3 / 4;
            x0 = cell % 10 * cellW + (cellW - side) / 2;
            y0 = cell / 10 * cellH + (cellH - side) / 2;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean square = x >= x0 && x < x0 + side && y >= y0 && y < y0 + side;
                f[y * w + x] = (byte) (((square ? 220 : (x / 8 + y / 8) % 2 == 0 ? 40 : 90) + (grainy ? noise.nextInt(32) : 0)) / (dark ? 10 : 1));
                if (y % 2 == 0 && x % 2 == 0) {
                    int vu = w * h + y / 2 * w + x;
                    f[vu] = (byte) (square ? 180 : 128);
                    f[vu + 1] = (byte) (square ? 80 : 128);
                }
            }
        }
        return f;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** 16-bit mono samples of a 440 Hz tone, as many as have come since the recorder's last read. */
    private static int tone(AudioRecord recorder, long[] state, byte[] data, int offset, int size) {
        int rate = recorder.getSampleRate();
        long due = (System.currentTimeMillis() - state[0]) * rate / 1000 - state[1];
        int samples = (int) Math.max(0, Math.min(due, size / 2));
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (state[1] + i) / rate));
            data[offset + 2 * i] = (byte) s;
            data[offset + 2 * i + 1] = (byte) (s >> 8);
        }
        state[1] += samples;
        return samples * 2;
    }

    /** The window system's part: the shown screen's surfaces exist, the others' do not. */
    private void surfaces(Activity shown) {
        List<SurfaceView> views = new ArrayList<>();
        if (shown != null && !shown.isFinishing()) find(shown.getWindow().getDecorView(), views);
        for (Map.Entry<SurfaceHolder, SurfaceView> created : new ArrayList<>(surfaces.entrySet())) {
            if (views.contains(created.getValue())) continue;
            surfaces.remove(created.getKey());
            for (SurfaceHolder.Callback callback : callbacks(created.getKey())) callback.surfaceDestroyed(created.getKey());
        }
        DisplayMetrics screen = shown == null ? null : shown.getResources().getDisplayMetrics();
        for (SurfaceView view : views) {
            SurfaceHolder holder = view.getHolder();
            if (surfaces.containsKey(holder) || callbacks(holder).isEmpty()) continue;
            surfaces.put(holder, view);
            int w = view.getWidth() > 0 ? view.getWidth() : screen.widthPixels;
            int h = view.getHeight() > 0 ? view.getHeight() : screen.heightPixels;
            for (SurfaceHolder.Callback callback : callbacks(holder)) callback.surfaceCreated(holder);
            for (SurfaceHolder.Callback callback : callbacks(holder)) callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceHolder holder) {
        return new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks());
    }

    private static void find(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView && view.isShown()) found.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
