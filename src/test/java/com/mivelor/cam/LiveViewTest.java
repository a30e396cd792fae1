package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivelor.host.PhoneHost;
import com.mivelor.manager.ComManager;
import com.mivelor.manager.EventListener;
import com.mivelor.manager.MQTTManager;
import com.mivelor.model.CameraPreviewCache;
import com.mivelor.model.CameraProperties;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        System.clearProperty("host.udp");
        System.clearProperty("host.webrtc");
    }

    private HomeActivity home(int cameraSeconds) throws Exception {
        camera = PhoneHost.startPhone("camera", OWNER, cameraSeconds, new File("target/phone-camera.log"));
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        // online: in the camera map, and its tile (with the camera's preview) on the list (a busy machine
        // starts a phone slowly)
        assertTrue(host.pumpUntil(() -> !home.getCameraMap().isEmpty() && home.findViewById(R.id.title) != null, 90000));
        return home;
    }

    @Test
    public void homeListsTheCameraOnlineThenOffline() throws Exception {
        HomeActivity home = home(45);
        View offline = home.findViewById(R.id.still_connecting);
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(CAMERA, ((TextView) home.findViewById(R.id.title)).getText().toString());
        // the camera phone stops: its tile shows it offline, and a tap on it is refused
        waitOffline(camera, CAMERA);
        host.tapCamera(CAMERA);
        assertTrue(host.pumpUntil(() -> PhoneHost.shows(home.getWindow().getDecorView(), home.getString(R.string.not_on_line_yet)), 9000));
        assertSame(home, host.current());
    }

    /**
     * A camera phone ends (its lifetime counts from its sign-in, which may take long on a busy
     * machine); the viewer learns it from its last word, or from the broker when the camera's
     * keep-alive (30 s) has been missed for half as long again.
     */
    private void waitOffline(Process phone, String name) {
        assertTrue(host.pumpUntil(() -> !phone.isAlive(), 120000));
        assertTrue(host.pumpUntil(() -> host.tile(name).findViewById(R.id.still_connecting).getVisibility() == View.VISIBLE, 50000));
    }

    @Test
    public void cameraFrameIsShownInLiveView() throws Exception {
        // over UDP: WebRTC finds no path (Network), and hole punching connects
        System.setProperty("host.webrtc", "off");
        UserView live = liveFrame();
        int status = ((MyApplication) live.getApplication()).comManager.getP2PComStatus();
        assertTrue("P2P status " + status + " (UDP needs a LAN address, see README)", status == 3 || status == 4);
        // the decoder's frames per second and kbps
        TextView info = live.findViewById(R.id.infoText);
        assertTrue(host.pumpUntil(() -> info.getText().length() > 0 && !info.getText().toString().startsWith(live.getString(R.string.video_info, 0, 0)), 5000));
    }

    /** Issue 11: with no UDP between the phones (Network) the WebRTC data channel carries live view. */
    @Test
    public void frameAndSoundOverTheDataChannelWhenUdpIsUnavailable() throws Exception {
        System.setProperty("host.udp", "off");
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        UserView live = liveFrame();
        assertEquals("P2P status (the engine needs a LAN address, see README)", 7,
                ((MyApplication) live.getApplication()).comManager.getP2PComStatus());
        // the camera's microphone: its tone (amplitude 8000) plays
        assertTrue(host.pumpUntil(() -> !played.isEmpty(), 10000));
        int peak = 0;
        for (int i = 0; i + 1 < played.get(0).length; i += 2) {
            peak = Math.max(peak, Math.abs((short) (played.get(0)[i] & 0xff | played.get(0)[i + 1] << 8)));
        }
        assertTrue("peak " + peak, peak > 7000 && peak < 9000);
    }

    /** Issue 25: the viewer's app ends (its manager disconnects): the data channel closes, at the camera too. */
    @Test
    public void theDataChannelClosesWhenTheViewerEnds() throws Exception {
        System.setProperty("host.udp", "off");
        UserView live = liveFrame();
        assertEquals(7, ((MyApplication) live.getApplication()).comManager.getP2PComStatus());
        host.shutdown();
        File log = new File("target/phone-camera.log");
        assertTrue(host.pumpUntil(() -> PhoneHost.logged(log, "onStateChange() CLOSED"), 20000));
    }

    /** The camera's image size comes again (the viewer asks again, as on reconnecting): the earlier presenter ends. */
    @Test
    public void theImageSizeAgainEndsTheEarlierPresenter() throws Exception {
        System.setProperty("host.webrtc", "off");
        UserView live = liveFrame();
        long presenters = presenters();
        Object shown = ReflectionHelpers.getStaticField(UserService.class, "imageCb");
        live.mComManager.switchCamera(CAMERA);
        assertTrue(host.pumpUntil(() -> ReflectionHelpers.getStaticField(UserService.class, "imageCb") != shown, 30000));
        host.pump(1000);
        assertEquals(presenters, presenters());
    }

    private static long presenters() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$ImagePresenter")).count();
    }

    /** Neither UDP nor WebRTC between the phones: the broker relays the frames. */
    @Test
    public void frameOverTheBrokerWhenUdpAndWebrtcAreUnavailable() throws Exception {
        System.setProperty("host.udp", "off");
        System.setProperty("host.webrtc", "off");
        UserView live = liveFrame();
        assertEquals(-1, ((MyApplication) live.getApplication()).comManager.getP2PComStatus());
    }

    /**
     * Issue 25: a viewer's manager in live view of the camera, without the broker: the camera's
     * words are handed to it as the broker hands them on.
     */
    private MQTTManager viewerManager(EventListener listener) throws Exception {
        MQTTManager manager = new MQTTManager(OWNER, "viewer_1", false, (WifiManager) host.app().getSystemService(Context.WIFI_SERVICE),
                MyApplication.getInstance().appComponents.appPrefs, host.app());
        manager.addListener(listener);
        cameraSays(manager, "on");
        cameraSays(manager, "s-640x480");
        return manager;
    }

    private static void cameraSays(MQTTManager manager, String body) throws Exception {
        manager.messageArrived(OWNER + "/camera/all", new MqttMessage(("/camera/" + CAMERA + "_1:" + body).getBytes()));
    }

    /** The camera's end of UDP hole punching (its address told through the broker), connected to the viewer's socket. */
    private static DatagramSocket udpSession(MQTTManager manager) throws Exception {
        DatagramSocket camera = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        camera.setSoTimeout(100);
        cameraSays(manager, "i1-127.0.0.1@" + camera.getLocalPort() + "/127.0.0.1@" + camera.getLocalPort());
        DatagramPacket word = new DatagramPacket(new byte[512], 512);
        for (long end = System.currentTimeMillis() + 20000; manager.getP2PComStatus() != 4 && System.currentTimeMillis() < end; ) {
            try {
                camera.receive(word);
                camera.send(new DatagramPacket("n1-private".getBytes(), 10, word.getSocketAddress()));
            } catch (SocketTimeoutException e) {
                // the viewer's next word
            }
        }
        assertEquals(4, manager.getP2PComStatus());
        camera.connect(word.getSocketAddress());
        return camera;
    }

    /** Frame 1 in two pieces, frame 2 lost and resent after frame 3, as the camera answers a viewer's r0/r1. */
    private static final String[] PIECES = {"p1:0_2-A", "p3:0_1-C", "p1:1_2-a", "p2:0_1-B"};

    @Test
    public void aFrameLostOverUdpAndResentIsShownInItsPlace() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        MQTTManager manager = viewerManager((event, name, data) -> {
            if (event == ComManager.EVENT_USER_NEW_IMAGE2) frames.add(new String(data));
        });
        try (DatagramSocket camera = udpSession(manager)) {
            for (String piece : PIECES) camera.send(new DatagramPacket(piece.getBytes(), piece.length()));
            assertTrue(host.pumpUntil(() -> frames.size() >= 3, 5000));
            assertEquals(Arrays.asList("Aa", "B", "C"), frames);
        } finally {
            manager.disconnect();
        }
    }

    @Test
    public void aFrameLostOverTheDataChannelAndResentIsShownInItsPlace() throws Exception {
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        MQTTManager manager = viewerManager((event, name, data) -> {
            if (event == ComManager.EVENT_USER_NEW_IMAGE2) frames.add(new String(data));
        });
        try {
            for (String piece : PIECES) {
                manager.getDataChannelObserver().onMessage(new DataChannel.Buffer(ByteBuffer.wrap(piece.getBytes()), true));
            }
            assertTrue(host.pumpUntil(() -> frames.size() >= 3, 5000));
            assertEquals(Arrays.asList("Aa", "B", "C"), frames);
        } finally {
            manager.disconnect();
        }
    }

    /** The camera leaves live view: the viewer's UDP port is free again. */
    @Test
    public void theUdpSocketIsClosedWhenTheCameraLeaves() throws Exception {
        MQTTManager manager = viewerManager((event, name, data) -> { });
        try (DatagramSocket camera = udpSession(manager)) {
            cameraSays(manager, "off");
            new DatagramSocket(camera.getRemoteSocketAddress()).close();
        } finally {
            manager.disconnect();
        }
    }

    /** The UDP sockets of this process (Linux's tables), each as its descriptor's link. */
    private static Set<String> udpSockets() throws Exception {
        Set<String> udp = new HashSet<>();
        for (String table : new String[]{"udp", "udp6"}) {
            for (String line : Files.readAllLines(Paths.get("/proc/self/net/" + table))) udp.add("socket:[" + line.trim().split("\\s+")[9] + "]");
        }
        Set<String> own = new HashSet<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String link = Files.readSymbolicLink(fd.toPath()).toString();
                if (udp.contains(link)) own.add(link);
            } catch (java.io.IOException closed) {
                // closed meanwhile
            }
        }
        return own;
    }

    /** No UDP between the phones: STUN never answers, and no try's socket is left open when the camera leaves. */
    @Test
    public void noUdpSocketIsLeftWhenStunDoesNotAnswer() throws Exception {
        System.setProperty("host.udp", "off");
        System.setProperty("host.webrtc", "off");
        host.launch();   // on the network the run sets (Network)
        Set<String> before = udpSockets();
        List<String> status = Collections.synchronizedList(new ArrayList<>());
        MQTTManager manager = viewerManager((event, name, data) -> {
            if (event == ComManager.EVENT_UDPCONNECTION) status.add(name);
        });
        try {
            assertTrue(host.pumpUntil(() -> status.contains("-1"), 30000));
            cameraSays(manager, "off");
            Set<String> left = udpSockets();
            left.removeAll(before);
            assertEquals(Collections.emptySet(), left);
        } finally {
            manager.disconnect();
        }
    }

    /** A tap on the camera's tile opens live view, which shows the device's picture. */
    private UserView liveFrame() throws Exception {
        home(120);
        host.tapCamera(CAMERA);
        host.pump(200);
        UserView live = (UserView) host.current();
        ImageView image = live.findViewById(R.id.liveImage);
        assertTrue(host.pumpUntil(() -> image.getDrawable() instanceof BitmapDrawable, 60000));
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(640, frame.getWidth());
        // the device's bright square on its dark background
        boolean bright = false;
        for (int x = 0; x < frame.getWidth() && !bright; x += 4) {
            bright = Color.green(frame.getPixel(x, frame.getHeight() / 2)) > 200;
        }
        assertTrue(bright);
        return live;
    }

    /** The user's tap on an item of the menu that has popped up. */
    @SuppressWarnings("unchecked")
    private void tapMenuItem(String title) {
        for (View root : (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")) {
            List<ListView> lists = new ArrayList<>();
            if (root instanceof ViewGroup) collectLists((ViewGroup) root, lists);
            for (ListView list : lists) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                        host.pump(500);
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("no menu item " + title);
    }

    private static void collectLists(ViewGroup group, List<ListView> lists) {
        if (group instanceof ListView) lists.add((ListView) group);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) collectLists((ViewGroup) group.getChildAt(i), lists);
        }
    }

    @Test
    public void anOfflineCameraIsRefusedAndTheListIsPinnedAndCleared() throws Exception {
        // two cameras this phone has listed before, neither online now
        AppPrefs prefs = MyApplication.getInstance().appComponents.appPrefs;
        Bitmap preview = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        prefs.savePreviewImageToCache("garden", new CameraPreviewCache("garden_1", "garden", preview));
        prefs.savePreviewImageToCache("porch", new CameraPreviewCache("porch_2", "porch", preview));
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        HomeActivity home = (HomeActivity) host.current();
        host.pump(500);
        host.tapCamera("porch");
        assertTrue(host.pumpUntil(() -> PhoneHost.shows(home.getWindow().getDecorView(), home.getString(R.string.not_on_line_yet)), 9000));
        assertSame(home, host.current());
        // porch pinned to the top, garden removed: the list, and the list the next start shows
        host.tile("porch").findViewById(R.id.options).performClick();
        tapMenuItem(home.getString(R.string.menu_pin_to_top));
        ViewGroup list = home.findViewById(R.id.recyclerView);
        assertEquals("porch", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        host.tile("garden").findViewById(R.id.options).performClick();
        tapMenuItem(home.getString(R.string.menu_delete));
        assertTrue(host.pumpUntil(() -> !PhoneHost.shows(list, "garden"), 9000));
        assertEquals("porch", prefs.getPreviewImages().get(0).cameraName);
        assertEquals(1, prefs.getPreviewImages().size());
    }

    /** A tap on live view's strip while it awaits its relayout (redrawn for a push) is let go. */
    @Test
    public void aStripTapWhileTheStripIsRedrawnIsLetGo() throws Exception {
        host.launch();
        host.account = OWNER;
        host.signIn(true, false, 30000);
        assertTrue(host.pumpUntil(() -> MyApplication.getInstance().comManager != null, 30000));
        CameraProperties porch = new CameraProperties();
        porch.id = "porch_2";
        porch.cameraName = "porch";
        UserView.cameraPreviews = new ArrayList<>(Collections.singletonList(porch));
        UserView live = (UserView) host.start(new Intent(host.current(), UserView.class).putExtra(UserView.EXTRA_CAMERA_ID, porch.id));
        host.pump(500);
        ViewGroup strip = live.findViewById(R.id.cameraStrip);
        live.updatePreviews();
        strip.getChildAt(0).findViewById(R.id.cameraPreview).performClick();
        host.pump(500);
        assertSame(live, host.current());
    }

    private static Bitmap preview(View tile) {
        return ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
    }

    @Test
    public void anotherCameraIsSwitchedToAndHomeKeepsUpdating() throws Exception {
        // a second camera on the account, named porch by its user
        File porchLog = new File("target/phone-porch.log");
        Process porch = PhoneHost.startPhone("camera", OWNER, 120, porchLog, "-Dphone.cameraName=porch");
        try {
            HomeActivity home = home(120);
            ViewGroup list = home.findViewById(R.id.recyclerView);
            assertTrue(host.pumpUntil(() -> PhoneHost.shows(list, CAMERA) && PhoneHost.shows(list, "porch"), 60000));
            Bitmap shown = preview(host.tile("porch"));
            host.tapCamera(CAMERA);
            host.pump(200);
            UserView live = (UserView) host.current();
            ImageView image = live.findViewById(R.id.liveImage);
            assertTrue(host.pumpUntil(() -> image.getDrawable() instanceof BitmapDrawable, 40000));
            // porch, from the strip of the account's cameras: it streams to this phone
            ViewGroup strip = live.findViewById(R.id.cameraStrip);
            for (int i = 0; i < strip.getChildCount(); i++) {
                if (PhoneHost.shows(strip.getChildAt(i), "porch")) strip.getChildAt(i).findViewById(R.id.cameraPreview).performClick();
            }
            assertTrue(host.pumpUntil(() -> PhoneHost.logged(porchLog, "Cam EVENT_MATCH_AVAILABLE hi:"), 30000));
            android.graphics.drawable.Drawable before = image.getDrawable();
            assertTrue(host.pumpUntil(() -> image.getDrawable() != before, 20000));
            // back home, the list keeps updating: porch's next preview is shown
            live.onBackPressed();
            assertTrue(host.pumpUntil(() -> preview(host.tile("porch")) != shown, 20000));
        } finally {
            porch.destroy();
        }
    }
}
