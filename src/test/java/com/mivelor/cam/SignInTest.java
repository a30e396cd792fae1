/*
 * Tests for the sign-in flow that drive a PhoneHost from the launcher through host.signIn,
 * covering the browser path and the account-picker path in both the viewer and camera roles. The
 * host's transcript goes into a byte buffer, so a test can search it for lines such as the service
 * start and screen name. A successful sign-in is judged by MyApplication's ComManager coming
 * online and by the user ID saved in AppPrefs. A failed one is judged by the failure text shown on
 * the onboarding window and by staying on OnBoardingActivity. Sign-out, restart and relaunch then
 * check what the stored session keeps or clears.
 */
package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.mivelor.auth.OAuth2Helper;
import com.mivelor.auth.Oauth2Params;
import com.mivelor.auth.SharedPreferencesCredentialStore;
import com.mivelor.cam.common.BaseAppCompatActivity;
import com.mivelor.cam.dialog.MyProgressDialog;
import com.mivelor.cam.dialog.NeedPermissionDialog;
import com.mivelor.host.PhoneHost;
import com.mivelor.manager.ComManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in as the user does it, and the session at each start, on the local stand-ins (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * The PrintStream flushes on every line, so transcript.toString() already holds each line the
     * host has printed when a test searches it.
     */
    private final PhoneHost host = new PhoneHost(new PrintStream(transcript, true));

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Signs in from the launcher and waits until the role's screen is connected to the broker. */
    private ComManager signIn(boolean isUser) {
        // Uses the browser sign-in, with no account picker.
        return signIn(isUser, false);
    }

    private ComManager signIn(boolean isUser, boolean accountPicker) {
        host.launch();
        host.signIn(isUser, accountPicker, 10000);
        // The result of this wait is not asserted here. Tests that need the connection call
        // online() themselves.
        host.pumpUntil(this::online, 15000);
        // Returns the manager held at this moment. restartKeepsTheSession keeps it so it can check
        // that a restart replaces it.
        return MyApplication.getInstance().comManager;
    }

    private boolean online() {
        ComManager comManager = MyApplication.getInstance().comManager;
        // comManager is null before sign-in and after sign-out, so it is checked before isOnline
        // is called.
        return comManager != null && comManager.isOnline(false);
    }

    @Test
    public void viewerSignsInToHomeConnectedToTheBroker() throws Exception {
        signIn(true);
        assertTrue(host.current() instanceof HomeActivity);
        assertTrue(online());
        assertEquals("owner@example.com", MyApplication.getInstance().appComponents.appPrefs.getUserID());
        // getShownDialogs also lists dialogs that have since been dismissed, so this checks that a
        // progress dialog appeared at some point during sign-in.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MyProgressDialog));
        // the token's copy for Drive and Gmail expires when the token does (within the hour)
        long expiresIn = new OAuth2Helper(Oauth2Params.GOOGLE_TALK_DRIVE, new SharedPreferencesCredentialStore(
                PreferenceManager.getDefaultSharedPreferences(host.current()))).getSavedCredential("beat_alfred").getExpiresInSeconds();
        // The value is put in the failure message so a wrong expiry shows its number.
        assertTrue(expiresIn + " s", expiresIn > 0 && expiresIn <= 3600);
    }

    @Test
    public void viewerSignsInWithTheAccountPicker() {
        signIn(true, true);
        assertTrue(host.current() instanceof HomeActivity);
        assertTrue(online());
        assertEquals("owner@example.com", MyApplication.getInstance().appComponents.appPrefs.getUserID());
    }

    @Test
    public void cameraSignsInToCamViewWithCamService() {
        host.launch();
        host.signIn(false, false, 10000);
        // Without the codec library CamService stops itself at once, and CamView closes.
        assertTrue(host.pumpUntil(() -> transcript.toString().contains("SERVICE started CamService"), 15000));
        assertTrue(transcript.toString().contains("SCREEN CamView"));
        // The camera role reached the ComManager even though CamView has already closed.
        assertTrue(MyApplication.getInstance().comManager.isCamera());
        // the service starts its microphone on its own thread: the phone stops after that
        host.pump(1500);
    }

    @Test
    public void refusedPermissionIsExplainedAndRetryAsksAgain() {
        // With grantPermissions false, the host refuses the permission requests made at launch,
        // which brings up NeedPermissionDialog.
        host.grantPermissions = false;
        OnBoardingActivity onboarding = (OnBoardingActivity) host.launch();
        host.pump(300);
        NeedPermissionDialog dialog = (NeedPermissionDialog) onboarding.getSupportFragmentManager().findFragmentByTag("");
        AppPrefs appPrefs = MyApplication.getInstance().appComponents.appPrefs;
        // Storage permission is recorded as not held after the refusal, and it becomes true only
        // once the retry is granted.
        assertFalse(appPrefs.getIsWriteExternalStorage());
        host.grantPermissions = true;
        dialog.getView().findViewById(R.id.retryButton).performClick();
        host.pump(300);
        assertTrue(appPrefs.getIsWriteExternalStorage());
    }

    @Test
    public void refusedExchangeShowsTheFailure() {
        // This account is refused by the sign-in exchange, so both flows end in failure.
        host.account = "not-an-account";
        // the browser's sign-in (AppAuth), then the account picker (Google Sign-In)
        for (boolean accountPicker : new boolean[]{false, true}) {
            host.launch();
            host.signIn(true, accountPicker, 0);
            Activity onboarding = host.current();
            String failed = onboarding.getString(R.string.toast_google_login_failed);
            assertTrue(host.pumpUntil(() -> PhoneHost.shows(onboarding.getWindow().getDecorView(), failed), 15000));
            assertTrue(host.current() instanceof OnBoardingActivity);
            // The progress dialog that was shown during sign-in has been dismissed after the
            // failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("", MyApplication.getInstance().appComponents.appPrefs.getUserID());
        }
    }

    @Test
    public void refusedBrowserSignInCanBeTriedAgain() {
        host.account = "not-an-account";
        host.launch();
        host.signIn(true, false, 0);
        Activity onboarding = host.current();
        String failed = onboarding.getString(R.string.toast_google_login_failed);
        assertTrue(host.pumpUntil(() -> PhoneHost.shows(onboarding.getWindow().getDecorView(), failed), 15000));
        // the user taps Google's sign-in button again, and signs in with their account
        host.account = "owner@example.com";
        ((ViewGroup) onboarding.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        assertTrue(host.pumpUntil(() -> host.current() instanceof HomeActivity, 15000));
    }

    @Test
    public void signOutReturnsToOnboarding() {
        signIn(true);
        NavigationView drawer = host.current().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_sign_out, 0);
        host.pump(1000);
        assertTrue(host.current() instanceof OnBoardingActivity);
        assertEquals("", MyApplication.getInstance().appComponents.appPrefs.getUserID());
        assertNull(MyApplication.getInstance().comManager);
        assertFalse(MyApplication.getInstance().appComponents.userAuth.isAuthGranted());
    }

    @Test
    public void restartKeepsTheSession() {
        ComManager first = signIn(true);
        AppPrefs appPrefs = MyApplication.getInstance().appComponents.appPrefs;
        String token = appPrefs.restoreAuthState().getAccessToken();
        Activity home = host.current();
        ((BaseAppCompatActivity) home).restart();
        // Two conditions have to hold together, a new activity and a live connection, so the test
        // waits up to 8 s in 100 ms steps and asserts the state afterwards.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end && (host.current() == home || !online())) host.pump(100);
        assertTrue(host.current() instanceof HomeActivity);
        assertNotEquals(home, host.current());
        // Restarting makes a new ComManager instead of reusing the one from the first sign-in.
        assertNotEquals(first, MyApplication.getInstance().comManager);
        assertTrue(online());
        // A different access token shows that the restart got a new token from the stored session.
        assertNotEquals(token, appPrefs.restoreAuthState().getAccessToken());

        // back twice exits; the next launch connects again
        Activity again = host.current();
        again.onBackPressed();
        again.onBackPressed();
        // The pump gives the second back press time to take effect before isFinishing is checked.
        host.pump(2500);
        assertTrue(again.isFinishing());
        // No signIn call is made here, so reaching HomeActivity online relies only on the session
        // stored before the exit.
        host.launch();
        assertTrue(host.pumpUntil(() -> host.current() instanceof HomeActivity && online(), 15000));
    }

}
