/*
 * Robolectric tests that open each main screen the way a phone would and check the views it
 * inflates. The launcher is opened with host.launch(). Every other screen is started directly with
 * host.start(Intent), after SignedIn.as has stored a token, the account and the role that screen
 * expects. No second phone process runs, so these tests check only layout and local state, such as
 * backgrounds, menus, the motion grid and the wake lock. Each test builds its own PhoneHost, and
 * tearDown shuts it down afterwards.
 */
package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mivelor.cam.fragment.HomeFragment;
import com.mivelor.host.PhoneHost;
import com.mivelor.view.GridElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

/** The app's screens open as a phone opens them (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A new host is made for each test instance, so screens from one test are not carried into the
     * next once tearDown shuts it down.
     */
    private final PhoneHost host = new PhoneHost(System.out);

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void launcherShowsThreeOnboardingPagesWithIndicatorAndNextButton() {
        Activity activity = host.launch();
        assertTrue(activity instanceof OnBoardingActivity);
        ViewPager pager = activity.findViewById(R.id.slidepager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.indicator).isShown());
        View next = activity.findViewById(R.id.button_next);
        // The pager starts at item 0, so two taps on next move it to item 2, the last of the three
        // pages.
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        // the chosen role shows the background the code sets, not the theme's tint over both
        View camera = activity.findViewById(R.id.camera_device);
        camera.performClick();
        // getCreatedFromResId reports which drawable resource the background was inflated from, so
        // the test can tell the chosen and unchosen drawables apart.
        assertEquals(R.drawable.button_signin, shadowOf(camera.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_signin_disable, shadowOf(activity.findViewById(R.id.viewer_device).getBackground()).getCreatedFromResId());
        assertNull(camera.getBackgroundTintList());
    }

    @Test
    public void homeOpensWithItsFourTabsAndDrawer() throws Exception {
        // The viewer role (true) and its token are stored before HomeActivity starts, because this
        // test skips the sign-in screens.
        SignedIn.as("owner@example.com", true);
        Activity home = host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        BottomNavigationView tabs = home.findViewById(R.id.bottom_navigation);
        assertEquals(4, tabs.getMenu().size());
        // Index 3 is the last of the four items, so the upgrade entry must come last.
        assertEquals(R.id.menu_upgrade, tabs.getMenu().getItem(3).getItemId());
        assertTrue(home.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertNotNull(drawer.getMenu().findItem(R.id.nav_sign_out));
        assertTrue(((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof HomeFragment);
    }

    @Test
    public void camViewOpensWithItsPreviewSurfaceAndControls() throws Exception {
        // Both permissions are granted in advance so that CamView starts already holding them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // false stores the camera role, which CamView is started for.
        SignedIn.as("owner@example.com", false);
        Activity cam = host.start(new Intent(RuntimeEnvironment.getApplication(), CamView.class));
        assertTrue(cam.findViewById(R.id.mySurfaceView).isShown());
        assertTrue(cam.findViewById(R.id.armButton).isShown());
        assertTrue(cam.findViewById(R.id.recordButton).isShown());
        assertNotNull(((NavigationView) cam.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_to_viewer));
    }

    /** The camera screen's wake lock goes with the screen when the system closes it, not only on its exit (issue 23). */
    @Test
    public void camViewClosedWithoutItsExitLetsItsWakeLockGo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SignedIn.as("owner@example.com", false);
        host.start(new Intent(RuntimeEnvironment.getApplication(), CamView.class));
        // getLatestWakeLock returns the lock acquired most recently, which the test takes to be
        // the one CamView acquired while starting.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Shutting down the host here closes CamView without its exit button, and tearDown then
        // shuts it down a second time.
        host.shutdown();
        assertFalse(lock.isHeld());
    }

    @Test
    public void liveViewOpensFromACameraIdWithItsControls() throws Exception {
        SignedIn.as("owner@example.com", true);
        // Only the camera id extra is given, so live view opens without a camera process behind
        // it.
        Activity live = host.start(new Intent(RuntimeEnvironment.getApplication(), UserView.class)
                .putExtra(UserView.EXTRA_CAMERA_ID, "/camera/Porch_1234"));
        assertTrue(live.findViewById(R.id.liveImage).isShown());
        View motion = live.findViewById(R.id.motionDetect);
        // A long click on the motion button shows the grid of detection cells. The grid has 60
        // cells, the same length as the GridMask that RemoteControlTest checks.
        motion.performLongClick();
        View grid = live.findViewById(R.id.mygrid);
        assertTrue(grid.isShown());
        assertEquals(60, ((android.view.ViewGroup) grid).getChildCount());
        assertTrue(((android.view.ViewGroup) grid).getChildAt(0) instanceof GridElement);
    }
}
