/*
 * The start command's phone (stand-in for a device running the app): one JVM process is one phone.
 * It starts MyApplication and the launcher in Robolectric on PhoneHost, prints the app's log and
 * each screen it shows, and stays up until stopped (or for -Dphone.seconds). Run by ./phone.
 */
package com.mivelor.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        PhoneHost host = new PhoneHost(System.out);
        host.launch();
        Long seconds = Long.getLong("phone.seconds");
        long end = seconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            host.pump(200);
        }
        host.shutdown();
    }
}
