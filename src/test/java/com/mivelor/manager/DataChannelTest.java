package com.mivelor.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.mivelor.cam.AppPrefs;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Issue 11: a camera and a viewer meet, open the WebRTC data channel through the ice1/ice2
 * signalling and a frame reaches the viewer over it when UDP is unavailable. The broker's hop is
 * played in-process (Wired) until the two-phone run over the broker is there.
 */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    private static final String OWNER = "owner@example.com";

    /**
     * An MQTTManager whose messages the test hands to its peer, in order, as the broker would. UDP
     * between the two is unavailable: their UDP endpoints (i1) never reach each other.
     */
    private static class Wired extends MQTTManager {
        private final String topic;
        private final ExecutorService inbox = Executors.newSingleThreadExecutor();
        Wired peer;

        Wired(String deviceId, boolean isCamera) {
            super(OWNER, deviceId, isCamera, (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE),
                    new AppPrefs(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
            topic = (isCamera ? "/camera/" : "/viewer/") + deviceId;
        }

        @Override
        public void sendMsg(String body, String user) {
            if (body.startsWith("i1-")) {
                return;
            }
            MqttMessage message = new MqttMessage((topic + ":" + body).getBytes());
            message.setQos(2);
            peer.inbox.execute(() -> {
                try {
                    peer.messageArrived(OWNER + topic, message);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    public void frameReachesViewerOverTheDataChannel() throws Exception {
        Wired camera = new Wired("Garden_4f2a", true);
        Wired viewer = new Wired("Phone_77", false);
        camera.peer = viewer;
        viewer.peer = camera;
        // The camera service's answer to a viewer's hi: its picture size.
        camera.addListener((event, value, data) -> {
            if (event == ComManager.EVENT_MATCH_AVAILABLE) {
                camera.sendMsg("s-640,480:15", null);
            }
        });
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        viewer.addListener((event, value, data) -> {
            if (event == ComManager.EVENT_USER_NEW_IMAGE2) {
                frames.add(data);
            }
        });

        camera.sendMsg("on", null);
        long end = System.currentTimeMillis() + 20000;
        while ((camera.getP2PComStatus() != 7 || viewer.getP2PComStatus() != 7) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(7, camera.getP2PComStatus());
        assertEquals(7, viewer.getP2PComStatus());

        byte[] frame = new byte[2000];
        new Random(11).nextBytes(frame);
        camera.sendP2p(segment("p1:0_2-", Arrays.copyOfRange(frame, 0, 1200)));
        camera.sendP2p(segment("p1:1_2-", Arrays.copyOfRange(frame, 1200, 2000)));
        assertArrayEquals(frame, frames.poll(10, TimeUnit.SECONDS));
    }

    private static byte[] segment(String header, byte[] bytes) {
        byte[] packet = Arrays.copyOf(header.getBytes(), header.length() + bytes.length);
        System.arraycopy(bytes, 0, packet, header.length(), bytes.length);
        return packet;
    }
}
