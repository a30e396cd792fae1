/*
 * Checks the trial balance TrialManager keeps in its device_admin file: it is read back on a later
 * start, held between 12 and 72 hours, and refused when edited. Each test writes with one
 * TrialManager and reads with a fresh one over the same context and AppPrefs.
 */
package com.mivelor.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.mivelor.cam.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrialManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs appPrefs = new AppPrefs(context);

    /**
     * A fresh TrialManager stands for the app's next start; its file must be valid before the
     * balance is read.
     */
    private float balanceOnNextStart() {
        TrialManager trialManager = new TrialManager(context, appPrefs);
        assertTrue(trialManager.isAdminFileValid());
        return trialManager.getTrialBalance();
    }

    @Test
    public void newDeviceGetsATrialThatTheNextStartReads() {
        assertEquals(48f, balanceOnNextStart(), 0);
        assertFalse(appPrefs.getUUID().isEmpty());
        assertEquals(48f, balanceOnNextStart(), 0);
    }

    @Test
    public void internalCopyIsClampedBetween12And72Hours() {
        new TrialManager(context, appPrefs).createAdminFile(100f);
        assertEquals(72f, balanceOnNextStart(), 0);
        new TrialManager(context, appPrefs).createAdminFile(5f);
        // A request for 5 hours is raised to the 12-hour floor, just as 100 was cut to 72.
        assertEquals(12f, balanceOnNextStart(), 0);
    }

    @Test
    public void tamperedFileIsRefused() throws Exception {
        new TrialManager(context, appPrefs).createAdminFile(20f);
        File adminFile = new File(context.getFilesDir(), "device_admin");
        String content = new String(Base64.decode(Files.readAllBytes(adminFile.toPath()), Base64.DEFAULT));
        // Changes 20 to 70 in the decoded text and writes it back Base64-encoded, as it was
        // stored.
        Files.write(adminFile.toPath(), Base64.encode(content.replace(":20", ":70").getBytes(), Base64.DEFAULT));

        TrialManager trialManager = new TrialManager(context, appPrefs);
        assertFalse(trialManager.isAdminFileValid());
        // The edited file is refused, and the balance is 24 rather than the 70 written or the 20
        // first stored.
        assertEquals(24f, trialManager.getTrialBalance(), 0);
    }
}
