/*
 * Runs the screens of a signed-in, unpaid user under Robolectric: the camera screen with its trial
 * hours, and the viewer's home screen with its upgrade, rating, store and drawer pages. Each test
 * signs in through SignedIn, keeps the returned AppComponents in a field so it can reach prefs and
 * the premium manager, and starts one activity in a PhoneHost. The test then drives the UI with
 * clicks and idles the main looper so posted work runs. The started helper drains the intents the
 * app has launched. tearDown shuts the host down after every test.
 */
package com.mivelor.cam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mivelor.cam.common.WebActivity;
import com.mivelor.cam.fragment.OutOfTrialFragment;
import com.mivelor.host.PhoneHost;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.upgrade.TrialManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;

/**
 * Premium check, camera trial, upgrade, rating and web pages for a user who has not paid (issue 10).
 * Without the sign-in server the token refresh fails and the screen restarts to onboarding once the
 * main looper runs, so each test reads the screen it started without letting the host close it.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeUserTest {

    /**
     * Host that starts and holds the activities under test, writing its log to standard output;
     * shut down in tearDown after each test.
     */
    private final PhoneHost host = new PhoneHost(System.out);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by whichever start helper a test calls; tests read prefs and the premium manager through
     * it only after that call.
     */
    private AppComponents components;

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Grants camera and microphone, signs in with the camera-side flag (false), then seeds the
     * hour balance before starting CamView so the screen reads it when it is created.
     */
    private CamView startCamera(float hours) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        components = SignedIn.as("owner@example.com", false);
        components.appPrefs.setCameraHourBalance(hours);
        return (CamView) host.start(new Intent(app, CamView.class));
    }

    /**
     * Same sign-in as startCamera but with the flag true, then starts the home screen.
     */
    private HomeActivity startViewer() throws Exception {
        components = SignedIn.as("owner@example.com", true);
        return (HomeActivity) host.start(new Intent(app, HomeActivity.class));
    }

    private static DialogFragment shownDialog(FragmentManager fragments) {
        // Runs any committed but unexecuted transaction first, so a dialog just shown by a click
        // can already be found.
        fragments.executePendingTransactions();
        return (DialogFragment) fragments.findFragmentByTag("");
    }

    /** The last intent started with this action or for this class, or the one inside a chooser. */
    private Intent started(String actionOrClass) {
        // Keeps overwriting found, so the last matching intent wins; it stays null when nothing
        // matched.
        Intent found = null;
        Intent intent;
        // Drains the queue completely, so a later call sees only intents started after this one.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // A chooser wraps the real intent in EXTRA_INTENT; matching is done on the wrapped
            // intent.
            if (inner != null) intent = inner;
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void unpaidCameraShowsItsTrialHoursUntilPlayReportsThePurchase() throws Exception {
        CamView cam = startCamera(10f);
        PremiumManager premiumManager = components.premiumManager;
        TextView hours = cam.findViewById(R.id.TextView_trialHour);
        assertFalse(premiumManager.isPremiumStatus());
        assertTrue(hours.isShown());
        assertEquals(String.format(cam.getString(R.string.camera_hour), "10"), hours.getText().toString());

        // The Play Store app tells the billing library of a purchase, as it does after one is made.
        String purchase = "{\"productId\":\"" + PremiumManager.SKU_PREMIUM + "\",\"purchaseToken\":\"token\",\"purchaseState\":0}";
        // One purchase of the premium product with response code 0, delivered as a broadcast on
        // the billing library's purchases-updated action.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchase)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList(""))));
        // The broadcast is handled on the main looper; without idling the status would not have
        // changed yet.
        shadowOf(getMainLooper()).idle();

        assertEquals(PremiumManager.PremiumStatus.UPGRADE_PLAY_STORE, premiumManager.getPremiumStatus());
        assertFalse(hours.isShown());
        // Paying also raises the motion events limit, read back as the string "2000".
        assertEquals("2000", components.appPrefs.getMotionEventsLimit());
    }

    @Test
    public void trialHoursFallEachTickAndZeroStopsTheCameraWithTheOutOfTrialPanel() throws Exception {
        // 0.1 hours is exactly two ticks: each run removes 3 minutes, that is 0.05 h, so 0.1 →
        // 0.05 → 0.
        CamView cam = startCamera(0.1f);
        // The camera's java.util.Timer runs this task every 3 minutes of real time: run it now.
        Constructor<?> balanceTask = Class.forName(CamView.class.getName() + "$BalanceTask").getDeclaredConstructor(CamView.class);
        balanceTask.setAccessible(true);
        TimerTask tick = (TimerTask) balanceTask.newInstance(cam);
        // The tick also mirrors the balance into this file as Base64 text; the first check after
        // it decodes that text.
        File adminFile = new File(app.getFilesDir(), "device_admin");

        tick.run();
        shadowOf(getMainLooper()).idle();
        assertEquals(0.05f, components.appPrefs.getCameraHourBalance(), 1e-6);
        assertEquals(String.format(cam.getString(R.string.camera_hour), "0.05"),
                ((TextView) cam.findViewById(R.id.TextView_trialHour)).getText().toString());
        // The text recorded after the first tick holds the float formatted with six decimals:
        // 0.050000.
        assertTrue(new String(Base64.decode(Files.readAllBytes(adminFile.toPath()), Base64.DEFAULT)).contains("|camera balance:0.050000;"));
        assertTrue(CamView.isCamRunning);

        // Second tick reaches zero: the camera stops and the out-of-trial panel replaces the
        // container's content.
        tick.run();
        shadowOf(getMainLooper()).idle();
        assertEquals(0f, components.appPrefs.getCameraHourBalance(), 0);
        assertFalse(CamView.isCamRunning);
        Fragment panel = cam.getSupportFragmentManager().findFragmentById(R.id.FrameLayout_container);
        assertTrue(panel instanceof OutOfTrialFragment);

        // No rewarded video ever loads here: choosing one grants no hours and closes the camera.
        panel.getView().findViewById(R.id.option3).performClick();
        assertEquals(0f, components.appPrefs.getCameraHourBalance(), 0);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void newAppDataTakesTheHoursLeftInTheAdminFile() throws Exception {
        // the app's data was cleared; the admin file kept 20 hours
        new TrialManager(app, new AppPrefs(app)).createAdminFile(20f);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        components = SignedIn.as("owner@example.com", false);
        CamView cam = (CamView) host.start(new Intent(app, CamView.class));
        assertEquals(20f, components.appPrefs.getCameraHourBalance(), 0);
        assertEquals(String.format(cam.getString(R.string.camera_hour), "20"),
                ((TextView) cam.findViewById(R.id.TextView_trialHour)).getText().toString());
    }

    @Test
    public void upgradeTabBuysNothingWithoutPlayAndSendsAnEmailRequest() throws Exception {
        HomeActivity home = startViewer();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_upgrade);
        // Commits the tab's fragment transaction now so main_frame already holds the upgrade
        // fragment.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment upgrade = home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        View button = upgrade.getView().findViewById(R.id.upgradeButton);

        // First click with default settings: no Play connection here, so nothing is bought and the
        // congratulations view stays hidden.
        button.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(components.premiumManager.isPremiumStatus());
        assertFalse(upgrade.getView().findViewById(R.id.congrads).isShown());

        // Without Play billing in the settings, the upgrade asks for activation by e-mail.
        app.getSharedPreferences(home.getString(R.string.key_prefs), 0).edit()
                .putBoolean(home.getString(R.string.key_use_google), false).commit();
        button.performClick();
        // The e-mail activation dialog is a child fragment of the upgrade fragment, hence the
        // child manager.
        shownDialog(upgrade.getChildFragmentManager()).getDialog().findViewById(R.id.btn_send_pr).performClick();
        Intent email = started(Intent.ACTION_SENDTO);
        assertTrue(email.getDataString().startsWith("mailto:support%40company.example?subject="));
        assertFalse(components.premiumManager.isPremiumStatus());
    }

    @Test
    public void ratingLeadsToTheStoreOrFeedbackAndNotNowResetsTheCount() throws Exception {
        HomeActivity home = startViewer();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        AppPrefs appPrefs = components.appPrefs;

        // Five stars and submit mark the rating done (-1), then the confirmation's positive button
        // opens the store page for this package.
        drawer.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        DialogFragment rate = shownDialog(home.getSupportFragmentManager());
        rate.getDialog().findViewById(R.id.ImageView_star5).performClick();
        rate.getDialog().findViewById(R.id.Button_submit).performClick();
        assertEquals(-1, appPrefs.getRateMe());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), started(Intent.ACTION_VIEW).getDataString());

        // Three stars send the user to feedback instead: the snackbar action starts an e-mail.
        drawer.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        rate = shownDialog(home.getSupportFragmentManager());
        rate.getDialog().findViewById(R.id.ImageView_star3).performClick();
        rate.getDialog().findViewById(R.id.Button_submit).performClick();
        shadowOf(getMainLooper()).idle();
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(started(Intent.ACTION_SENDTO).getDataString().startsWith("mailto:support%40app.example?subject="));

        // A non-zero counter before "not now" shows that the button resets it to 0.
        appPrefs.setRateMe(9);
        drawer.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        shownDialog(home.getSupportFragmentManager()).getDialog().findViewById(R.id.Button_notNow).performClick();
        assertEquals(0, appPrefs.getRateMe());
    }

    @Test
    public void storeTabAndDrawerPagesOpenTheirAddresses() throws Exception {
        HomeActivity home = startViewer();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_store);
        // Executes the store tab's transaction so its WebView exists and has loaded its page.
        home.getSupportFragmentManager().executePendingTransactions();
        WebView store = home.findViewById(R.id.webView1);
        assertEquals("https://shop.example/", shadowOf(store).getLastLoadedUrl());

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about_us, 0);
        Intent page = started(WebActivity.class.getName());
        // The activity's root layout is the content frame's first child, and its last child is the
        // WebView checked below.
        ViewGroup content = (ViewGroup) ((ViewGroup) host.start(page).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(home.getString(R.string.url_about_us), shadowOf((WebView) content.getChildAt(content.getChildCount() - 1)).getLastLoadedUrl());
    }
}
