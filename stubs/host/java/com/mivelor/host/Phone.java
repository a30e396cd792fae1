/*
 * The start command's phone (stand-in for a device running the app): one JVM process is one phone.
 * It starts MyApplication and the launcher in Robolectric on PhoneHost, prints the app's log and
 * each screen it shows, and stays up until stopped (or for -Dphone.seconds). Run by ./phone.
 * Arguments: a role (camera or viewer) and an e-mail: the user then signs in with them.
 * -Dphone.settings=key,... are boolean settings the user has turned on before.
 * -Dphone.tap=NAME: the user taps that camera's tile on the home list once it shows (live view);
 * what live view's info line shows (frames per second, kbps) is printed as it changes.
 * -Dphone.cameraName names the camera, as its user does on the camera screen.
 */
package com.mivelor.host;

import android.widget.TextView;

import com.mivelor.cam.HomeActivity;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        if (args.length > 0 && (args.length != 2 || !args[0].matches("camera|viewer"))) {
            System.err.println("usage: ./phone [camera|viewer EMAIL] [-Dname=value ...]");
            System.exit(2);
        }
        if (args.length == 2) {
            // the sandbox loads its own copy of this class: hand the arguments over as properties
            System.setProperty("phone.role", args[0]);
            System.setProperty("phone.account", args[1]);
        }
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        PhoneHost host = new PhoneHost(System.out);
        // the settings the phone's user has ticked (-Dphone.settings=key,...)
        for (String key : System.getProperty("phone.settings", "").split(",")) {
            if (!key.isEmpty()) android.preference.PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putBoolean(key, true).commit();
        }
        String cameraName = System.getProperty("phone.cameraName");
        if (cameraName != null) MyApplication.getInstance().appComponents.appPrefs.setCameraName(cameraName);
        host.launch();
        String role = System.getProperty("phone.role");
        if (role != null) {
            host.account = System.getProperty("phone.account");
            host.signIn(role.equals("viewer"), false, 30000);
        }
        Long seconds = Long.getLong("phone.seconds");
        long end = seconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
        String tap = System.getProperty("phone.tap"), info = "";
        while (System.currentTimeMillis() < end) {
            host.pump(200);
            TextView shown = host.current() == null ? null : host.current().findViewById(R.id.infoText);
            if (shown != null && !info.contentEquals(shown.getText())) {
                info = shown.getText().toString();
                System.out.println("SCREEN shows " + info);
            }
            if (tap != null && host.current() instanceof HomeActivity && host.current().findViewById(R.id.title) != null) {
                host.tapCamera(tap);
                tap = null;
            }
        }
        host.shutdown();
    }
}
