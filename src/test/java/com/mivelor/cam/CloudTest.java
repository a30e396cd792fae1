package com.mivelor.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.cam.adapter.CloudViewAdapter;
import com.mivelor.cam.fragment.CloudFragment;
import com.mivelor.host.PhoneHost;
import com.mivelor.server.Dropbox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

/**
 * Recordings in the cloud, on the Drive and Dropbox stand-ins (issue 8). The camera's clip is handed
 * to its upload thread as the end of a motion event hands it (recording one takes 15 s and more).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private static final String ACCOUNT = "owner@example.com";

    private final PhoneHost host = new PhoneHost(System.out);
    private final byte[] clip = new byte[5 * 1024 * 1024 / 2];

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** The account's clips the stand-in keeps (Dropbox files, or Drive metadata naming one). */
    private static long storedClips() throws IOException {
        long count = 0;
        for (String cloud : new String[]{"drive", "dropbox"}) {
            Path store = Paths.get("target/services", cloud, ACCOUNT);
            if (!Files.exists(store)) continue;
            try (Stream<Path> files = Files.walk(store)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = f.getFileName().toString();
                    if (name.endsWith(".mp4") || name.endsWith(".properties") && new String(Files.readAllBytes(f)).contains(".mp4")) count++;
                }
            }
        }
        return count;
    }

    /** A camera named Porch signs in with the given cloud; its upload thread takes a motion clip. */
    private CamService cameraWithClip(boolean dropbox) throws Exception {
        for (String cloud : new String[]{"drive", "dropbox"}) {
            Path store = Paths.get("target/services", cloud, ACCOUNT);
            if (Files.exists(store)) try (Stream<Path> files = Files.walk(store)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        AppPrefs appPrefs = new AppPrefs(RuntimeEnvironment.getApplication());
        appPrefs.setCameraName("Porch");
        if (dropbox) {
            appPrefs.setCloudProvider("Dropbox");
            appPrefs.setDropboxAccessToken(Dropbox.tokenFor(ACCOUNT));
        }
        host.launch();
        host.signIn(false, false, 10000);
        assertTrue(host.pumpUntil(() -> host.service(CamService.class) != null, 5000));
        CamService cam = host.service(CamService.class);
        new java.util.Random(1).nextBytes(clip);
        File file = new File(cam.getFilesDir(), "event/event_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + " Porch.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), clip);
        Field upload = CamService.class.getDeclaredField("mFileUpload");
        upload.setAccessible(true);
        Method add = upload.getType().getMethod("addNewUploadInfo", String.class, String.class, File.class);
        add.setAccessible(true);
        add.invoke(upload.get(cam), CamService.EVENT_DIR, "Motion", file);
        assertTrue(host.pumpUntil(() -> !file.exists(), 30000));
        return cam;
    }

    /** The cloud dialog's summary of days and MB. */
    private String summary(AppCompatActivity activity) {
        CloudFragment cloud = CloudFragment.newInstance();
        cloud.show(activity.getSupportFragmentManager(), "cloud");
        host.pumpUntil(() -> cloud.getView() != null && cloud.getView().findViewById(R.id.motionDetectionSummary).isShown(), 10000);
        String text = ((TextView) cloud.getView().findViewById(R.id.motionDetectionSummary)).getText().toString();
        cloud.dismiss();
        return text;
    }

    /** The recordings screen for the camera, once it lists them. */
    private CloudView recordings(int count) {
        CloudView view = (CloudView) host.start(new Intent(RuntimeEnvironment.getApplication(), CloudView.class)
                .putExtra("EXTRA_CAMERA_ID", "Porch"));
        RecyclerView list = view.findViewById(R.id.recordingRecyclerView);
        assertTrue(host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000));
        return view;
    }

    @Test
    public void driveClipIsSummedListedPlayedAndDeleted() throws Exception {
        CamService cam = cameraWithClip(false);
        assertEquals(1, storedClips());
        assertEquals(String.format(cam.getString(R.string.motion_detection_history), "1", "2"), summary((AppCompatActivity) host.current()));
        CloudView view = recordings(1);
        view.playVideo(((CloudViewAdapter) ((RecyclerView) view.findViewById(R.id.recordingRecyclerView)).getAdapter()).getCurrentSelected());
        // the player gets the downloaded recording (the app's "cloud" file on the phone's storage)
        host.pump(3000);
        try (Stream<Path> files = Files.walk(android.os.Environment.getExternalStorageDirectory().toPath())) {
            assertArrayEquals(clip, Files.readAllBytes(files.filter(f -> f.endsWith("cloud")).findFirst().get()));
        }
        view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        assertTrue(clipsGoneFromStandIn());
    }

    @Test
    public void dropboxClipIsListedForItsCameraAndDeletedWithAll() throws Exception {
        CamService cam = cameraWithClip(true);
        assertEquals(1, storedClips());
        CloudView view = recordings(1);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.delteall));
        assertTrue(clipsGoneFromStandIn());
        assertEquals(String.format(cam.getString(R.string.motion_detection_history), "0", "0"), summary((AppCompatActivity) host.current()));
    }

    /** Runs the phone until the stand-in holds no clip, for at most 10 s. */
    private boolean clipsGoneFromStandIn() {
        return host.pumpUntil(() -> {
            try {
                return storedClips() == 0;
            } catch (IOException e) {
                return false;
            }
        }, 10000);
    }
}
