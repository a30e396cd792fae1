package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.cam.adapter.CloudViewAdapter;
import com.mivelor.cam.dialog.DeleteAllFilesDialog;
import com.mivelor.cam.fragment.CloudFragment;
import com.mivelor.fcm.FirebaseMessageSender;
import com.mivelor.host.PhoneHost;
import com.mivelor.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Recordings in the cloud (issue 8) on the Dropbox stand-in: the camera phone links Dropbox from
 * its cloud dialog, and its motion clip, log files and notification picture go there. (Drive and
 * the viewer's side: fcm.AlertsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private static final String ACCOUNT = "owner@example.com";
    private static final long DAY = 24 * 3600 * 1000;
    private final Path dropbox = Paths.get("target/services/dropbox", ACCOUNT);

    private final PhoneHost host = new PhoneHost(System.out);

    @After
    public void tearDown() {
        host.shutdown();
    }

    private String[] files(String folder) {
        String[] names = dropbox.resolve(folder).toFile().list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void cameraLinksDropboxAndItsClipLogAndPictureGoThereUntilDeleteAll() throws Exception {
        for (Path store : new Path[]{dropbox, Paths.get("target/services/drive", ACCOUNT)}) {
            if (Files.exists(store)) try (Stream<Path> files = Files.walk(store)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        // two older clips of the camera; it keeps one event and one log file
        SimpleDateFormat name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String oldest = "event_" + name.format(new Date(System.currentTimeMillis() - 2 * DAY)) + " Porch.mp4";
        String older = "event_" + name.format(new Date(System.currentTimeMillis() - DAY)) + " Porch.mp4";
        Files.createDirectories(dropbox.resolve("event"));
        Files.write(dropbox.resolve("event").resolve(oldest), new byte[10]);
        Files.write(dropbox.resolve("event").resolve(older), new byte[10]);
        AppPrefs appPrefs = new AppPrefs(RuntimeEnvironment.getApplication());
        appPrefs.setCameraName("Porch");
        appPrefs.setMotionEventsLimit("1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.key_log_space), "1").commit();
        host.launch();
        host.signIn(false, false, 10000);
        CamView camView = (CamView) host.current();

        // the cloud dialog: Drive holds nothing, then the user links Dropbox (its auth page)
        CloudFragment cloud = CloudFragment.newInstance();
        cloud.show(camView.getSupportFragmentManager(), "cloud");
        summary(cloud, String.format(camView.getString(R.string.motion_detection_history), "0", "0"));
        cloud.getView().findViewById(R.id.use_dropbox).performClick();
        assertTrue(host.pumpUntil(() -> MyApplication.getInstance().appComponents.appPrefs.getDropboxAccessToken() != null, 10000));
        summary(cloud, String.format(camView.getString(R.string.motion_detection_history), "3", "0"));
        cloud.dismiss();

        // armed, the moving square is an event; recording makes log files; disarmed, the clip is uploaded
        camView.findViewById(R.id.armButton).performClick();
        assertTrue(host.pumpUntil(() -> files("notification").length == 1, 15000));
        camView.findViewById(R.id.recordButton).performClick();
        host.pump(2000);
        camView.findViewById(R.id.recordButton).performClick();
        camView.findViewById(R.id.armButton).performClick();
        // the oldest clip made room for the new one
        assertTrue(host.pumpUntil(() -> !dropbox.resolve("event").resolve(oldest).toFile().exists() && files("event").length == 2, 60000));
        assertTrue(dropbox.resolve("event").resolve(older).toFile().exists());
        assertTrue(host.pumpUntil(() -> files("log").length >= 1, 30000));
        assertTrue(files("notification")[0].endsWith(" Porch.jpg"));
        // a viewer's motion notification shows this picture as its big picture
        AppPrefs prefs = MyApplication.getInstance().appComponents.appPrefs;
        // one test is one phone: the sender made by an earlier test's phone is gone with it
        ReflectionHelpers.setStaticField(FirebaseMessageSender.class, "instance", null);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 20, thumb);
        FirebaseMessageSender.getInstance(MyApplication.getInstance().appComponents.userAuth).sendMessage(Collections.singletonList(prefs.getFcmToken()),
                camView.getString(R.string.email_subject), "Porch: now#camera-token", "1:/notification/" + files("notification")[0], Base64.encode(thumb.toByteArray()), "", false);
        NotificationManager manager = (NotificationManager) camView.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.pumpUntil(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                Notification.BigPictureStyle.class.getName().equals(n.extras.getString(Notification.EXTRA_TEMPLATE))), 10000));

        // the camera's clips in its recordings screen, deleted with "delete all" there
        CloudView view = (CloudView) host.start(new Intent(camView, CloudView.class).putExtra("EXTRA_CAMERA_ID", "Porch"));
        RecyclerView list = view.findViewById(R.id.recordingRecyclerView);
        CloudViewAdapter adapter = (CloudViewAdapter) list.getAdapter();
        // (the list shown first is the one cached before the upload)
        assertTrue(host.pumpUntil(() -> adapter.getItemCount() == 2 && !oldest.contains(adapter.getCurrentSelected().clipName), 10000));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // (the link is made off the main thread, then the chooser is started on it)
        for (long end = System.currentTimeMillis() + 10000; shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.dropbox.com/s/"));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.delteall));
        assertTrue(host.pumpUntil(() -> files("event").length == 0 && host.current() instanceof CamView, 10000));

        // the cloud dialog sums none again; its "delete all" takes the log files, and its dialog closes
        CloudFragment again = CloudFragment.newInstance();
        again.show(((CamView) host.current()).getSupportFragmentManager(), "cloud");
        summary(again, String.format(camView.getString(R.string.motion_detection_history), "0", "0"));
        // (the upload thread may still be sending later log files)
        List<String> logs = Arrays.asList(files("log"));
        again.getView().findViewById(R.id.deleteAllFiles).performClick();
        ((CamView) host.current()).getSupportFragmentManager().executePendingTransactions();
        assertTrue(deleting());
        assertTrue(host.pumpUntil(() -> Collections.disjoint(logs, Arrays.asList(files("log"))) && !deleting(), 10000));
    }

    private boolean deleting() {
        return ((CamView) host.current()).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DeleteAllFilesDialog);
    }

    /** The cloud dialog's summary of days and MB once shown (and equal to text, unless null). */
    private TextView summary(CloudFragment cloud, String text) {
        assertTrue(host.pumpUntil(() -> cloud.getView() != null && cloud.getView().findViewById(R.id.motionDetectionSummary).isShown()
                && (text == null || text.equals(((TextView) cloud.getView().findViewById(R.id.motionDetectionSummary)).getText().toString())), 10000));
        return cloud.getView().findViewById(R.id.motionDetectionSummary);
    }
}
