/*
 * Runs the viewer's main screen: a bottom navigation over four tab fragments created on first use,
 * a drawer menu, and switching between free (ad) and premium UI. Once sign-in completes, it takes
 * the application's ComManager and registers an inner listener. That listener parses camera event
 * strings into per-camera CameraProperties in cameraMap and pushes preview snapshots to the
 * app-wide BehaviorSubject. The connection follows the lifecycle: onPause drops the listener and
 * goes offline, and onResume registers it again and goes online, sometimes after a rate dialog or
 * an ad. exitView disconnects, clears the shared manager and subscriptions and finishes, and
 * sign-out and mode switch call it before restart.
 */
package com.mivelor.cam;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.mivelor.cam.common.BaseAppCompatActivity;
import com.mivelor.cam.common.WebActivity;
import com.mivelor.cam.dialog.RateUsDialogFragment;
import com.mivelor.cam.fragment.CloudFragment;
import com.mivelor.cam.fragment.HomeFragment;
import com.mivelor.cam.fragment.StoreFragment;
import com.mivelor.cam.fragment.UpgradeFragment;
import com.mivelor.manager.ComManager;
import com.mivelor.manager.EventListener;
import com.mivelor.manager.MQTTManager;
import com.mivelor.model.CameraProperties;
import com.mivelor.model.CameraSnapshot;
import com.mivelor.preference.ViewerPreference;
import com.mivelor.util.SnackbarUtil;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.StringTokenizer;

public class HomeActivity extends BaseAppCompatActivity implements RateUsDialogFragment.RateUsDialogListener{

    private final static String TAG = HomeActivity.class.getName();

    /**
     * This class only clears this flag, never sets it; onResume reads it to decide whether one ad
     * round runs before reconnecting.
     */
    public boolean shouldShowAds;
    /**
     * True only during the 2000 ms window after a first back press on the home tab, so a second
     * press in that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private static final int LAYOUT = R.layout.activity_home;
    private static final int TRANSLATION_NOTIFICATION_ID = 13213;
    private BottomNavigationView bottomNav;
    /**
     * Keyed by bottom-menu item id; each fragment is created on first use and reused on later tab
     * switches.
     */
    private HashMap<Integer, Fragment> fragmentMap;
    /**
     * Index of the shown tab, 0 to 3, used both as a menu position and to pick the slide
     * direction.
     */
    private int selectedItem;
    private RewardedAd rewardVideoAd;
    private InterstitialAd interstitialAd;
    private AdView adBannerView;
    private LinearLayout adHolder;
    private boolean isPremiumUi;
    /**
     * Keyed by camera id taken from the event topic; entries are created by the event listener and
     * removed when a camera reports unavailable.
     */
    private HashMap<String, CameraProperties> cameraMap;
    /**
     * Shared through the application component, so snapshots pushed here reach any subscriber
     * outside this activity.
     */
    private BehaviorSubject<CameraSnapshot> snapshotSubject;
    private ComManager comManager;
    /**
     * Holds the cloud-recording and review-version subscriptions; exitView clears it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before any event arrives, since the listener pushes into this subject.
        snapshotSubject = ((MyApplication) getApplication()).appComponents.snapshotBehaviorSubject;
        fragmentMap = new HashMap<>();
        cameraMap = new HashMap<>();

        bottomNav = findViewById(R.id.bottom_navigation);
        adHolder = findViewById(R.id.ad_holder);

        // Every selection is consumed and returns true; selectFragment decides whether a new
        // fragment is actually loaded.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                selectFragment(item);
                return true;
            }
        });

        // selectedItem is still 0 here, so the first home load runs without a slide animation.
        loadHomeFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.switch_mode:
                switchToCamera();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayout() {
        return LAYOUT;
    }

    @Override
    protected void onSignInCompleted() {
        LogManager.d(TAG, "user sign in completed");
        // comManager stays null until this point, so onResume and onPause skip all connection work
        // before sign-in.
        comManager = ((MyApplication) getApplication()).comManager;
        comManager.addListener(new HomeActivityEventListner());
        // The returned subscription is kept so exitView can stop the cloud-recording fetch.
        disposable.add(MyApplication.getInstance().appComponents.cloudRecordingManager.getCloudRecordings(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (comManager != null) {
            // The flag is cleared right after showing, so the notification appears on only one
            // resume.
            if (appPrefs.getIsTranslationHero()) {
                showTranslationHeroNotification();
                appPrefs.setIsTranslationHeroToFalse();
            }

            // setRateMe(0) in onNotNow and setRateMe(-1) in onFinishDialog both put the counter
            // below this threshold of 9, so the dialog does not return on the next resume.
            if (appPrefs.getRateMe() >= 9) {
                new RateUsDialogFragment().show(getSupportFragmentManager(), "");
                // Clearing the flag here means a later resume takes the plain reconnect branch
                // instead of an ad round.
                shouldShowAds = false;
                comManager.addListener(new HomeActivityEventListner());
                comManager.sendOnline();
            } else if (shouldShowAds && !isPremiumUi && !appPrefs.isReviewVersion()) {
                // Cleared first, so when the activity resumes after a full-screen ad it reconnects
                // through the last branch instead of showing another ad.
                shouldShowAds = false;
                boolean adFreeExpired = appPrefs.isAdFreeExpired();
                // The skip-ads offer needs a loaded rewarded ad and an expired ad-free period;
                // otherwise an interstitial is tried, then a direct reconnect.
                if (rewardVideoAd != null && adFreeExpired) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                    // set title
                    alertDialogBuilder.setTitle(getString(R.string.dialog_skip_ads_title));
                    // set dialog message
                    alertDialogBuilder
                            .setMessage(getString(R.string.dialog_skip_ads_message))
                            .setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> showRewardedVideo())
                            .setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> {
                                if (interstitialAd != null) {
                                    interstitialAd.show(HomeActivity.this);
                                } else {
                                    // no ad covers this screen, so no later resume reconnects
                                    comManager.addListener(new HomeActivityEventListner());
                                    comManager.sendOnline();
                                }
                            }).setCancelable(false).show();
                } else if (interstitialAd != null && adFreeExpired) {
                    // No reconnect here; with shouldShowAds already false, the resume after the ad
                    // takes the final branch and goes online.
                    interstitialAd.show(HomeActivity.this);
                } else {
                    comManager.addListener(new HomeActivityEventListner());
                    comManager.sendOnline();
                }
                // Banner and free home UI are restored only once the earned ad-free time has run
                // out.
                if (adFreeExpired) {
                    showBannerAd();
                    ((HomeFragment) fragmentMap.get(R.id.menu_home)).showFreeUI();
                }
            } else {
                comManager.addListener(new HomeActivityEventListner());
                comManager.sendOnline();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (comManager != null) {
            // Passing null removes this screen's listener so events are not parsed while the
            // activity is paused.
            comManager.addListener(null);
            comManager.sendOffline();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class HomeActivityEventListner implements EventListener {

        @Override
        public void handleCommEvents(int eventCode, String description, byte[] data) {
            String parsedTxt = description;
            // only image, system property, settings, config and snapshot-deleted events are handled
            if (eventCode != ComManager.EVENT_HD_PREVIEW_IMAGE && eventCode != ComManager.EVENT_UI_CONTROL
                    && eventCode != ComManager.EVENT_CAMERA_SETTINGS && eventCode != ComManager.EVENT_CAMERA_IMAGE_SIZE
                    && eventCode != ComManager.EVENT_CAMERA_UNAVAILABLE) {
                return;
            }
            LogManager.d(TAG, description);
            int separator = description.indexOf(":");
            // With no colon the whole description is treated as topic and parsedTxt keeps the full
            // description.
            if (separator == -1) {
                separator = description.length();
            }
            String topic = description.substring(0, separator);
            String cameraName;
            // The camera name is cut from the topic differently for the MQTT manager and for other
            // managers.
            if (comManager instanceof MQTTManager) {
                cameraName = topic.substring(8, description.indexOf("_"));
            } else {
                cameraName = topic.substring(11, topic.length() - 8);
            }
            String cameraId = topic.substring(8);
            CameraProperties cp = cameraMap.get(cameraId);
            // An unavailable event never creates an entry; every other handled event makes sure cp
            // exists before the switch uses it.
            if (cp == null && eventCode != ComManager.EVENT_CAMERA_UNAVAILABLE) {
                cp = new CameraProperties();
                cameraMap.put(cameraId, cp);
                cp.cameraName = cameraName;
                cp.id = cameraId;
            }
            if (separator < description.length()) {
                String payload = description.substring(separator + 1);
                // Keeps the text after the first dash of the payload; with no dash indexOf gives
                // -1, so the whole payload is kept, e.g. "x-640,480" becomes "640,480".
                parsedTxt = payload.substring(payload.indexOf("-") + 1);
            }
            switch (eventCode) {
                case ComManager.EVENT_HD_PREVIEW_IMAGE:
                    // decodeByteArray returns null for bytes it cannot decode, and that null
                    // Bitmap is passed on in the snapshot.
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    snapshotSubject.onNext(new CameraSnapshot(cameraName, cameraId, null, bmp));
                    break;
                case ComManager.EVENT_CAMERA_IMAGE_SIZE:
                    // "width,height[:sampleRate]"
                    if (parsedTxt.contains(":")) {
                        // Only the part after the last colon is the rate, e.g. "640,480:16000"
                        // sets 16000 and leaves "640,480" for width 640 and height 480.
                        String frequencyStr = parsedTxt.substring(parsedTxt.lastIndexOf(":")+1);
                        cp.audioSampleRate = Integer.parseInt(frequencyStr);
                        parsedTxt = parsedTxt.substring(0,parsedTxt.lastIndexOf(":"));
                    }
                    cp.imageWidth = Integer.parseInt(parsedTxt.substring(0, parsedTxt.lastIndexOf(",")));
                    cp.imageHeight = Integer.parseInt(parsedTxt.substring(parsedTxt.lastIndexOf(",") + 1));
                    break;
                case ComManager.EVENT_CAMERA_SETTINGS:
                    cp.settings = parsedTxt;
                    break;
                case ComManager.EVENT_CAMERA_UNAVAILABLE:
                    // offline now: home refuses its preview, settings and switch until it is back
                    cameraMap.remove(cameraId);
                    // The name and id only snapshot, with no image, tells subscribers this camera
                    // went away.
                    snapshotSubject.onNext(new CameraSnapshot(cameraName, cameraId));
                    break;
                case ComManager.EVENT_UI_CONTROL:
                    // Tokens are checked in order and the first match wins, e.g. "s1;n0;zm3" turns
                    // surveillance on, night vision off and sets zoom 3.
                    StringTokenizer st = new StringTokenizer(parsedTxt, ";");
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        if (token.equals("s1")) {
                            cp.isSurveillanceOn = true;
                        } else if (token.equals("s0")) {
                            cp.isSurveillanceOn = false;
                        } else if (token.equals("n1")) {
                            cp.isNightVisionOn = true;
                        } else if (token.equals("n0")) {
                            cp.isNightVisionOn = false;
                        } else if (token.equals("l1")) {
                            cp.isLightOn = true;
                        } else if (token.equals("l0")) {
                            cp.isLightOn = false;
                        } else if (token.equals("r1")) {
                            cp.isRecordingOn = true;
                        } else if (token.equals("r0")) {
                            cp.isRecordingOn = false;
                        } else if (token.contains("zm")) {
                            // Everything after the first two characters must be an integer, or
                            // parsing throws.
                            cp.zoomSetting = Integer.valueOf(token.substring(2));
                        } else if (token.contains("mdz:")) {
                            // The mask is the text after the first colon of the token, and this
                            // form also turns surveillance on.
                            cp.gridMask = token.substring(token.indexOf(":")+1);
                            cp.isSurveillanceOn = true;
                        } else if (token.contains("mdz0:")) {
                            cp.gridMask = token.substring(token.indexOf(":")+1);
                            cp.isSurveillanceOn = false;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From any non-home tab, back returns to the home tab instead of leaving.
        if (selectedItem != 0) {
            selectFragment(bottomNav.getMenu().getItem(0));
        } else {
            if (doubleBackToExitPressedOnce) {
                exitView();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.toast_click_back_again), Toast.LENGTH_SHORT).show();
            // Resets the flag after 2000 ms, so two presses more than two seconds apart do not
            // exit.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void exitView() {
        // Guarded because back or sign-out can run before sign-in has set comManager.
        if (comManager != null) {
            comManager.disconnect();
            // the next launch connects again
            ((MyApplication) getApplication()).comManager = null;
        }
        if (disposable != null) {
            disposable.clear();
        }
        // Emits an empty-named snapshot so the shared subject's latest value no longer refers to a
        // live camera.
        snapshotSubject.onNext(new CameraSnapshot("", ""));
        finish();
    }

    @Override
    protected void setUpNavigationView() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_to_camera:
                        switchToCamera();
                        break;
                    case R.id.nav_settings:
                        Intent intention = new Intent(getApplicationContext(), ViewerPreference.class);
                        startActivity(intention);
                        break;
                    case R.id.nav_rate:
                        new RateUsDialogFragment().show(getSupportFragmentManager(), "");
                        break;
                    case R.id.nav_like_us:
                        WebActivity.create(HomeActivity.this, getString(R.string.menu_like_us), getString(R.string.url_facebook));
                        break;
                    case R.id.nav_sign_out:
                        // Sign-out happens before exitView so the restart that follows begins
                        // signed out.
                        userAuth.signOut();
                        exitView();
                        restart();
                        break;
                    case R.id.nav_about_us:
                        WebActivity.create(HomeActivity.this, getString(R.string.menu_about_us), getString(R.string.url_about_us));
                        break;
                    case R.id.nav_guide:
                        WebActivity.create(HomeActivity.this, getString(R.string.user_manual), getString(R.string.url_user_manual));
                        break;
                    case R.id.nav_privacy_policy:
                        WebActivity.create(HomeActivity.this, getString(R.string.menu_privacy), getString(R.string.url_private_policy));
                        break;
                }
                // Keeps drawer items from staying highlighted after being tapped.
                menuItem.setCheckable(false);
                // close drawer when item is tapped
                drawer.closeDrawers();
                return true;
            }
        });
    }

    private void switchToCamera() {
        // The preference flip must happen before restart so the relaunched app opens in camera
        // mode.
        appPrefs.setIsUser(false);
        exitView();
        restart();
    }


    @Override
    public void onNotNow() {
        // Resets the launch counter to 0 so the rate dialog comes back only after it reaches 9
        // again.
        appPrefs.setRateMe(0);
    }

    @Override
    public void onFinishDialog(int rating) {
        appPrefs.setRateMe(-1);
        // Ratings 4 and 5 lead to the store page, 1 to 3 to an email snackbar, and 0 or below to
        // nothing.
        if (rating > 3) {  // if user gave 4 stars or more
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_good_review_hint));
            builder.setCancelable(false);
            builder.setTitle(String.format(getString(R.string.dialog_feedback), getString(R.string.app_name)));
            builder.setPositiveButton(getString(R.string.dialog_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the store listing for this app's package through a market URI.
                            final Uri uri = Uri.parse("market://details?id=" + MyApplication.getInstance().getPackageName());
                            final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(goMarket);
                        }
                    });
            builder.setNegativeButton(getString(R.string.dialog_no), null);
            builder.show();
        } else if (rating > 0) {
            SnackbarUtil.showSnackbar(findViewById(R.id.snackbarlocation), R.string.toast_wardencam_feedback,
                    Snackbar.LENGTH_LONG, R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            // Builds a mailto URI whose subject is the formatted feedback title
                            // and whose body is empty.
                            emailIntent.setData(Uri.parse("mailto:" + Uri.encode("support@app.example") + "?subject=" + Uri.encode(String.format(getString(R.string.dialog_feedback), getString(R.string.app_name))) + "&body=" + Uri.encode("")));
                            startActivity(Intent.createChooser(emailIntent, "Send email"));
                        }
                    }, getApplicationContext());
        }
    }

    private void selectFragment(MenuItem item) {
        // Unchecks the current tab first; the load methods below update selectedItem, and the
        // final check marks the new position.
        bottomNav.getMenu().getItem(selectedItem).setChecked(false);

        switch (item.getItemId()) {
            case R.id.menu_home:
                // Reselecting the tab already shown does nothing, so its fragment is not replaced
                // again.
                if (selectedItem != 0) {
                    loadHomeFragment();
                }
                break;
            case R.id.menu_cloud:
                if (selectedItem != 1) {
                    loadCloudFragment();
                }
                break;
            case R.id.menu_store:
                if (selectedItem != 2) {
                    loadStoreFragment();
                }
                break;
            case R.id.menu_upgrade:
                if (selectedItem != 3) {
                    loadUpgradeFragment();
                }
                break;
        }

        // Assumes menu positions 0 to 3 match the home, cloud, store and upgrade order used by the
        // load methods.
        bottomNav.getMenu().getItem(selectedItem).setChecked(true);
    }

    private void loadHomeFragment() {
        if (fragmentMap.get(R.id.menu_home) == null) {
            fragmentMap.put(R.id.menu_home, HomeFragment.newInstance());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Coming back from any other tab slides in from the left; the first load at index 0 has no
        // animation.
        if (selectedItem > 0) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }
        // commitAllowingStateLoss lets the swap go through even if the activity state was already
        // saved.
        transaction.replace(R.id.main_frame, fragmentMap.get(R.id.menu_home), "Home").commitAllowingStateLoss();
        selectedItem = 0;
    }

    private void loadCloudFragment() {
        if (fragmentMap.get(R.id.menu_cloud) == null) {
            fragmentMap.put(R.id.menu_cloud, CloudFragment.newInstance());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Moving to a higher tab index slides in from the right, to a lower one from the left.
        if (selectedItem < 1) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(R.id.main_frame, fragmentMap.get(R.id.menu_cloud), "Home").commitAllowingStateLoss();
        selectedItem = 1;
    }

    private void loadStoreFragment() {
        if (fragmentMap.get(R.id.menu_store) == null) {
            fragmentMap.put(R.id.menu_store, StoreFragment.newInstance());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (selectedItem < 2) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(R.id.main_frame, fragmentMap.get(R.id.menu_store), "Store").commitAllowingStateLoss();
        selectedItem = 2;
    }

    private void loadUpgradeFragment() {
        if (fragmentMap.get(R.id.menu_upgrade) == null) {
            fragmentMap.put(R.id.menu_upgrade, UpgradeFragment.newInstance());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only index 3 or above can come from the left here, and load is skipped when 3 is already
        // selected.
        if (selectedItem < 3) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(R.id.main_frame, fragmentMap.get(R.id.menu_upgrade), "Store").commitAllowingStateLoss();
        selectedItem = 3;
    }

    /**
     * Returns the live map, not a copy, so callers see listener updates as they happen.
     */
    public HashMap<String, CameraProperties> getCameraMap() {
        return cameraMap;
    }

    public void handleCameraPreviewEvents(int event, String id, String data) {
        switch (event) {
            case ComManager.EVENT_CAMERA_SETTINGS:
                // The camera's id must already be in cameraMap, since the cached settings are
                // written into its entry right after sending.
                comManager.sendMsg("set-" + data, "/camera/" + id);
                cameraMap.get(id).settings = data;
                break;
            case ComManager.EVENT_SURVEILLANCE:
                // Surveillance commands are forwarded only when the manager is the MQTT one;
                // otherwise the event is dropped.
                if (comManager instanceof MQTTManager) {
                    comManager.sendMsg(data, "/camera/" + id);
                }
                break;
        }
    }

    @Override
    public void showFreeUI() {
        isPremiumUi = false;
        // Creates the home fragment if needed, because this can run before loadHomeFragment has
        // filled the map.
        if (fragmentMap.get(R.id.menu_home) == null) {
            fragmentMap.put(R.id.menu_home, HomeFragment.newInstance());
        }
        // Both loads run in the background; onResume uses whichever ad has arrived by then.
        loadRewardedAd();
        loadInterstitialAd();
        ((HomeFragment) fragmentMap.get(R.id.menu_home)).showFreeUI();
        disposable.add(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull SingleEmitter<Boolean> emitter) throws Exception {
                try {
                    // The review-version check runs on an io thread, and its result is handled on
                    // the main thread.
                    emitter.onSuccess(appPrefs.isReviewVersion());
                } catch (Exception e) {
                    emitter.tryOnError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // No banner is built for the review version or when the holder view is
                        // missing.
                        if (!aBoolean && adHolder != null) {
                            adBannerView = new AdView(HomeActivity.this);
                            adBannerView.setAdUnitId(getString(R.string.ad_unit_id_banner));
                            adBannerView.setAdSize(appPrefs.getAdSize(getWindowManager()));
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adBannerView.loadAd(adRequest);
                            adBannerView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    // Attaches the banner only if it has no parent yet, so a
                                    // reload does not add it twice.
                                    if (adBannerView.getParent() == null) {
                                        adHolder.removeAllViews();
                                        adHolder.addView(adBannerView);
                                        // A loaded banner stays hidden while the earned ad-free
                                        // period is still running.
                                        if (!appPrefs.isAdFreeExpired()) {
                                            hideBannerAd();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                }));
    }

    @Override
    public void showPremiumUI() {
        // Clearing the flag and both ad references stops onResume from offering or showing any ad.
        shouldShowAds = false;
        isPremiumUi = true;
        ((HomeFragment) fragmentMap.get(R.id.menu_home)).showPremiumUI();
        rewardVideoAd = null;
        interstitialAd = null;
        hideBannerAd();
    }


    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.ad_unit_id_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stored only on success; onResume shows it only while this field is
                        // non-null.
                        interstitialAd = ad;
                        LogManager.i(TAG, "onInterstitialAdLoaded");
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Loads a fresh interstitial after each dismissal, since a
                                        // shown ad is not reused.
                                        loadInterstitialAd();
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Handle the error
                        LogManager.i(TAG, adError.getMessage());

                        // Nulling the field makes onResume fall back to a direct reconnect.
                        interstitialAd = null;
                    }
                });
    }

    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getString(R.string.ad_unit_id_reward),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        rewardVideoAd = rewardedAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves no rewarded ad, so onResume does not offer the
                        // skip-ads dialog.
                        rewardVideoAd = null;
                    }
                });
    }

    private void showRewardedVideo() {
        // Returns quietly when no rewarded ad has loaded, e.g. one consumed earlier.
        if (rewardVideoAd == null) {
            return;
        }

        rewardVideoAd.show(HomeActivity.this, rewardItem -> {
            rewardVideoAd = null;
            // Converts the reward amount from minutes to milliseconds, e.g. an amount of 5 gives 5
            // × 60 × 1000 = 300000.
            appPrefs.setAdFreeExpirationDate(rewardItem.getAmount() * 60 * 1000);
            ((HomeFragment) fragmentMap.get(R.id.menu_home)).showPremiumUI();
            hideBannerAd();
        });
    }

    private void hideBannerAd() {
        // GONE removes the holder from layout so it takes no space while hidden.
        adHolder.setVisibility(View.GONE);
    }

    private void showBannerAd() {
        adHolder.setVisibility(View.VISIBLE);
    }

    private void showTranslationHeroNotification() {
        Intent clickIntent = new Intent("android.intent.action.VIEW");
        clickIntent.setData(Uri.parse("https://manual.example/en/latest/helpUsOut.html"));
        // FLAG_IMMUTABLE keeps the view intent fixed once it is handed to the notification.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(this, 0,
                clickIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            String channelId = String.valueOf(TRANSLATION_NOTIFICATION_ID);
            // The channel is created only if it does not exist yet, so later calls reuse it with
            // its first settings.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, "Help us with translation", importance);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(this,
                    channelId);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setSmallIcon(R.drawable.ic_launcher_nm)
                    .setContentTitle("Help us with translation")
                    .setContentText("Free app upgrades as token of appeciation for those who help.");
        } else {
            // Below API 26 there are no channels, so the builder is created without a channel id.
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_nm)
                    .setContentTitle("Help us with translation")
                    .setContentText("Free app upgrades as token of appeciation for those who help.");
        }

        builder.addAction(0,
                "Learn more", clickPendingIntent);
        // The same pending intent serves both the action button and a tap on the notification
        // body.
        builder.setContentIntent(clickPendingIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(TRANSLATION_NOTIFICATION_ID, builder.build());
    }

}
