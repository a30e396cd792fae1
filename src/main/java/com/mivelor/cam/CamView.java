/*
 * Runs the camera side of the app. It opens an Android Camera into a SurfaceView preview, chooses
 * preview size, zoom, focus, frame rate and exposure, and keeps CamService in step through static
 * CamService.handleMessage calls. Messages come back through the CamViewListener that onCreate
 * stores on the application components. Timers drive the trial-hour balance, the weekday detection
 * schedule, the power-saving countdown and the closing of the motion-mask grid. Their tasks run
 * off the UI thread and post UI work back. exitView tears this state down while holding
 * exitCamViewLock, and surface restarts, zoom changes and exposure changes take the same lock.
 */
package com.mivelor.cam;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.mivelor.cam.common.BaseAppCompatActivity;
import com.mivelor.cam.fragment.CloudFragment;
import com.mivelor.cam.fragment.OutOfTrialFragment;
import com.mivelor.cam.fragment.StoreFragment;
import com.mivelor.cam.fragment.UpgradeFragment;
import com.mivelor.manager.ComManager;
import com.mivelor.model.apiModels.LicenseStatus;
import com.mivelor.preference.CameraPreference;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.util.DropboxClientFactory;
import com.mivelor.view.GridElement;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The activity is also the SurfaceHolder callback, so opening the camera in surfaceCreated and
 * configuring it in surfaceChanged follow the preview surface's lifecycle. restartSurface calls
 * the same two methods by hand to reopen or reconfigure the camera.
 */
public class CamView extends BaseAppCompatActivity implements SurfaceHolder.Callback{
    public static final String TAG = CamView.class.getSimpleName();
    /**
     * Pixels per density-independent pixel, used to turn the bottom panel's slide distance into
     * pixels.
     */
    private float screenDensity;
    private static final int DIALOG_ID_EXIT = 0;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    public static boolean isFrontCam = false;
    /**
     * Set true in onCreate and false by exitView and onDestroy. restartSurface and zoomCamera act
     * only while it is true, and surfaceDestroyed warns the user when the surface goes while it is
     * still true.
     */
    public static boolean isCamRunning = false;
    /**
     * When true, surfaceDestroyed releases the camera instead of only detaching the preview
     * display. The next surfaceCreated then opens it again.
     */
    public static boolean closeCameraAtScreenOff = false;
    public static boolean isHighKbpsSettings = false;
    public static boolean isLightOn = false;
    /**
     * Time of the last surface loss in epoch milliseconds. surfaceDestroyed sets it and onResume
     * resets it to 0.
     */
    public static long screenOffTime = 0L;
    /**
     * Zoom as a percentage from 0 to 100. -1 means not yet loaded, and surfaceChanged reads the
     * saved value from preferences in that case.
     */
    public static int zoomSetting = -1;
    /**
     * Highest zoom index reported by the camera. It is -1 before the first surfaceChanged, and 0
     * when zoom is unsupported; the MSG_ZOOM handler checks for 0.
     */
    public static int maxZoom = -1;
    /**
     * Runs BalanceTask every three minutes while the free UI is shown. It is cancelled by
     * showPremiumUI, exitView and onDestroy.
     */
    private Timer balanceTimer = null;
    /**
     * Set when the balance or the license check says the camera must stop. onResume then shows the
     * upgrade dialog if the activity was hidden at that moment, and showUpgradeDialog clears it.
     */
    public static boolean shouldExit = false;
    /**
     * True when the front camera is wanted. It starts from preferences and flips on
     * MSG_REVERSE_CAMERA, and surfaceCreated reads it to choose the camera id.
     */
    private boolean reverseCamera;
    /**
     * Fires DetectionTask every minute while the auto-detection schedule is enabled.
     * setupAutoDetectionSchedule replaces it on each call.
     */
    private Timer detectionTimer = null;
    private SeekBar zoomBar;
    private SeekBar exposureSeekBar;
    private LinearLayout adHolder;
    private AdView adView = null;
    private ImageButton armButton, recordButton;
    private ImageButton flashButton;
    private ImageButton reverseCamButton;
    private GridElement[] gridElements;
    private View blackScreen;
    private RelativeLayout bottomPanel;
    private TextView powerSavingText;
    /**
     * detectionMode takes one of these two values and they are also sent to CamService.
     * RECORDING_ON and RECORDING_OFF play the same role for recording.
     */
    public static final int PREVIEW_MODE = 0;
    public static final int SURVEILLANCE_MODE = 1;
    public static final int RECORDING_ON = 1;
    public static final int RECORDING_OFF = 0;
    /**
     * The last width and height passed to surfaceChanged. restartSurface replays them because it
     * is not called by the surface itself.
     */
    private int surfaceW, surfaceH;

    private Dialog serviceUnavailableDialog = null;
    /**
     * False means the next surfaceChanged must configure the camera and start the preview.
     * surfaceChanged sets it true once startPreview succeeds; restartSurface and a camera release
     * reset it.
     */
    private boolean isPreviewRunning = false;
    public ComManager comManager = null;
    /**
     * Guards exitView against the zoom and exposure listeners, zoomCamera and restartSurface, so
     * none of them touches the camera while the view is shutting down.
     */
    private Object exitCamViewLock = new Object();
    /**
     * A one-shot timer that closes the mask grid three seconds after the last interaction. It is
     * null when no close is pending, and the code uses that to tell whether to create one.
     */
    private Timer gridDismissTimer = null;
    private GridLayout gridLayout;
    /**
     * Seconds left before the black power-saving screen appears. startPowerSavingCountDown resets
     * it to 60 and enterPowerSavingMode sets it to 0.
     */
    private int secondsToEnterPowerSaving = 60;
    private Timer powerSavingTimer;
    /**
     * True for two seconds after a first back press. A second press in that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private int detectionMode = PREVIEW_MODE;
    private int cameraId;
    private RewardedAd rewardVideoAd;
    private boolean isVisible;
    private ValueAnimator powerSavingAnimator;
    private TextView trialHourLeft;
    /**
     * Epoch milliseconds of the next scheduled arm (startTime) and disarm (endTime). DetectionTask
     * moves each one a day ahead once it has passed.
     */
    private long startTime = 0;
    private long endTime = 0;

    private static final int LAYOUT = R.layout.activity_cam_view;

    @Override
    protected int getLayout() {
        return LAYOUT;
    }

    /**
     * Fired once per second by powerSavingTimer on the timer's own thread, so the work is handed
     * to updatePowerSavingText, which moves to the UI thread.
     */
    private class PowerSavingTask extends TimerTask {

        @Override
        public void run() {
            updatePowerSavingText();
        }
    }

    /**
     * On the first tick the bottom panel slides up and the count is not reduced; later ticks count
     * down. After startPowerSavingCountDown the text shows 60, then 59 one tick later, and so on.
     * On the tick that reaches 0, about 61 seconds in, power saving starts.
     */
    private void updatePowerSavingText(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null animator marks the first tick after a countdown starts;
                // enterPowerSavingMode nulls it again so the next countdown slides the panel
                // again.
                if (powerSavingAnimator == null) {
                    // Raises the panel 57 density-independent pixels, for example 114 pixels at
                    // density 2.0, over 1.5 seconds.
                    powerSavingAnimator = ObjectAnimator.ofFloat(bottomPanel, "translationY", -57 * screenDensity);
                    powerSavingAnimator.setInterpolator(new DecelerateInterpolator());
                    powerSavingAnimator.setDuration(1500);
                    powerSavingAnimator.start();
                } else {
                    // The pre-decrement means the tick that reaches 0 enters power saving. The
                    // panel is then put back at its normal position behind the black screen.
                    if (--secondsToEnterPowerSaving == 0) {
                        enterPowerSavingMode();
                        bottomPanel.setTranslationY(0);
                    }
                }
                // Refreshes the countdown text on every tick, including the tick that enters power
                // saving, where it shows 0.
                powerSavingText.setText(String.format(getString(R.string.power_saving_text), secondsToEnterPowerSaving));
            }
        });
    }

    /**
     * Called by the base activity after sign-in. It takes the shared ComManager that
     * surfaceChanged, restartSurface and exitView use, and starts CamService.
     */
    @Override
    protected void onSignInCompleted(){
        comManager = ((MyApplication)getApplication()).comManager;
        Intent intent = new Intent(this, CamService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Charges the trial balance 0.05 hour per run. Runs are three minutes apart, so a running
     * camera uses one hour of balance per hour. Preferences and the admin file are written on the
     * timer thread; the UI update and any exit are posted to the main looper.
     */
    private class BalanceTask extends TimerTask{

        @Override
        public void run() {
            float balance =  appPrefs.getCameraHourBalance();
            LogManager.d(TAG, "balance task " + balance);
            // Example: a balance of 0.08 becomes 0.03. That is below 0.05, so it is set to 0 and
            // shouldExit becomes true.
            balance = balance - 0.05f;
            // Clamps small leftovers, including negatives from float rounding, to exactly 0, so
            // the shouldExit test below can compare with 0.
            if (balance < 0.05) {
                balance = 0;
            }
            appPrefs.setCameraHourBalance(balance);
            trialManager.createAdminFile(balance);
            shouldExit = balance == 0;
            // Views and exitView must run on the main thread, and this task runs on the Timer
            // thread.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateCameraHourBalance(appPrefs.getCameraHourBalance());
                    if (shouldExit) {
                        // Passing false stops the camera without finishing the activity, so the
                        // upgrade dialog can be shown over it. When hidden, onResume shows the
                        // dialog later because shouldExit stays set.
                        exitView(false);
                        if(isVisible){
                            showUpgradeDialog();
                        }
                    }
                }
            });
        }
    }

    /**
     * Formats the balance with the locale's number format and at most two fractional digits. For
     * example, 1.25 shows as "1.25" in an English locale and "1,25" in a German one. The same
     * string goes into the drawer menu entry, which is made visible here, and into the on-screen
     * trial label.
     */
    private void updateCameraHourBalance(float balance){
        DecimalFormat df2 = (DecimalFormat)NumberFormat.getNumberInstance();
        df2.setMaximumFractionDigits(2);
        String balanceString = df2.format(balance);
        navigationView.getMenu().findItem(R.id.nav_camera_hours).setVisible(true);
        navigationView.getMenu().findItem(R.id.nav_camera_hours).setTitle(String.format(getString(R.string.camera_hour), balanceString));
        trialHourLeft.setText(String.format(getString(R.string.camera_hour), balanceString));
    }

    @Override
    protected void setUpNavigationView() {
        // Drawer handler. Each branch either opens a screen or dialog, or stops the camera and
        // restarts the app in another mode; the drawer is closed afterwards in every case.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        //Check to see which item was being clicked and perform appropriate action
                        switch (menuItem.getItemId()) {
                            // Opens camera settings and tells them whether the user is premium.
                            // Request code 20960 is the one onActivityResult checks to reload the
                            // detection schedule.
                            case R.id.nav_settings:
                                Intent intent = new Intent(getApplicationContext(), CameraPreference.class);
                                intent.putExtra(CameraPreference.EXTRA_IS_FROM_CAMERA, true);
                                intent.putExtra("EXTRA_IS_PREMIUM", premiumManager.isPremiumStatus());
                                startActivityForResult(intent, 20960);
                                // Stops the camera service when settings opens.
                                stopService(new Intent(CamView.this, CamService.class));
                                break;
                            case R.id.nav_upgrade:
                                new UpgradeFragment().show(getSupportFragmentManager(), "");
                                break;
                            case R.id.nav_store:
                                new StoreFragment().show(getSupportFragmentManager(), "");
                                break;
                            case R.id.nav_cloud_option:
                                new CloudFragment().show(getSupportFragmentManager(), "");
                                break;
                            case R.id.nav_save_power:
                                enterPowerSavingMode();
                                break;
                            // Rename dialog. The input starts with the current name and sits in a
                            // FrameLayout so it can have side margins.
                            case R.id.nav_camera_name:
                                AlertDialog.Builder builder = new AlertDialog.Builder(CamView.this);
                                builder.setTitle(getString(R.string.dialog_name_title));
                                builder.setMessage(getString(R.string.dialog_name_msg));
                                // Set up the input
                                final EditText input = new EditText(CamView.this);
                                input.setText(appPrefs.getCameraName());
                                FrameLayout container = new FrameLayout(CamView.this);
                                FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,   ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.eight_grid_triple);
                                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.eight_grid_triple);
                                input.setLayoutParams(params);
                                container.addView(input);
                                builder.setView(container);
                                // Add the buttons
                                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        String nameResult = input.getText().toString();
                                        // A new name is accepted only if it is non-empty, plain
                                        // ASCII without ':' or '_', and different from the current
                                        // name. Any other input closes the dialog with no change.
                                        if(!nameResult.isEmpty() && isPureAscii(nameResult) && nameResult.compareTo(appPrefs.getCameraName()) != 0){
                                            //change name
                                            appPrefs.setCameraName(nameResult);
                                            // Stops the camera and finishes, then calls restart a
                                            // second later so the camera comes back under the new
                                            // name.
                                            exitView(true);
                                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    restart();
                                                }
                                            }, 1000L);
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                                break;
                            // Signing out and switching to viewer mode both tear down the camera
                            // first, so the service and connection stop before restart.
                            case R.id.nav_sign_out:
                                userAuth.signOut();
                                exitView(true);
                                restart();
                                break;
                            case R.id.nav_to_viewer:
                                appPrefs.setIsUser(true);
                                exitView(true);
                                restart();
                                break;
                            default:
                                break;
                        }
                        // Keeps the tapped item from staying checked in the drawer.
                        menuItem.setCheckable(false);
                        // Closing drawer on item click
                        drawer.closeDrawers();

                        return true;
                    }
                });
    }

    /**
     * Rejects names containing ':' or '_', then accepts only strings the US-ASCII encoder can
     * encode. "Cam 1" passes; "Cam_1", "A:B" and "Café" fail. The license check in showPremiumUI
     * builds its device signature as name + ":" + UUID.
     */
    private boolean isPureAscii(String v) {
        if (v.contains(":") || v.contains("_")) {
            return false;
        }
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        if (asciiEncoder.canEncode(v)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The toolbar's switch-mode item does the same as the drawer's viewer entry: it marks the user
     * as a viewer, tears the camera down and restarts. Other items go to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.switch_mode:
                appPrefs.setIsUser(true);
                exitView(true);
                restart();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the out-of-trial screen in the main container with three choices: upgrade, send a
     * support email, or watch a rewarded video for more hours. In review builds nothing is shown.
     */
    private void showUpgradeDialog(){
        if(appPrefs.isReviewVersion()){
            return;
        }
        // Cleared here so onResume does not show the dialog a second time.
        shouldExit = false;
        final OutOfTrialFragment fragment = new OutOfTrialFragment();
        fragment.setListener(new OutOfTrialFragment.OutOfTrialListener() {
            @Override
            public void option1() {
                new UpgradeFragment().show(getSupportFragmentManager(), "");
            }

            @Override
            public void option2() {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + Uri.encode("support@helpdesk.example")+
                        "?subject=" + Uri.encode(getString(R.string.more_trial_request)) +
                        "&body=" + Uri.encode("")));
                startActivity(Intent.createChooser(intent, "Send email"));
            }

            @Override
            public void option3() {
                // With a rewarded ad loaded, watching it adds hours and then closes the view.
                // Without one, this choice just closes the view.
                if(rewardVideoAd != null){
                    showRewardedVideo(new Runnable() {
                        @Override
                        public void run() {
                            rewardUser();
                            exitView(true);
                        }
                    });
                }else {
                    exitView(true);
                }
            }
        });
        // replace swaps whatever is in the container for this fragment, and commit runs it on the
        // main thread later.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.FrameLayout_container, fragment, null);
        ft.commit();
    }

    /**
     * Partial wake lock created in onCreate. exitView or onDestroy releases it and then nulls it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Builds the camera screen. It acquires a wake lock, registers the surface callback, restores
     * the motion-detection and recording state and reports both to CamService, wires the controls,
     * starts the detection schedule and installs the listener through which CamService messages
     * arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.i(TAG, "onCreate");
        appPrefs = ((MyApplication)getApplication()).appComponents.appPrefs;
        // Read before the surface exists, because surfaceCreated uses it to choose the camera.
        reverseCamera = appPrefs.getIsUsingFrontCamera();
        if (appPrefs.isCameraNameGiven()) {
            setToolbarTitle(appPrefs.getCameraName());
        }
        screenDensity = getResources().getDisplayMetrics().density;
        // Set before the listeners are wired, because restartSurface and zoomCamera do nothing
        // while it is false.
        isCamRunning = true;
        isLightOn = false;
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off. It is released in
        // exitView, or in onDestroy when the activity goes without it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLock");
        // A new lock is not held yet; the check keeps acquire from running twice.
        if(!wakeLock.isHeld()){
            wakeLock.acquire();
        }
        trialHourLeft = (TextView)findViewById(R.id.TextView_trialHour);
        surfaceView = findViewById(R.id.mySurfaceView);
        adHolder = findViewById(R.id.ad_holder);
        surfaceHolder = surfaceView.getHolder();  // SurfaceHolderを得る
        surfaceHolder.addCallback(this);          // また自身をコールバックメソッド担当者として登録
        // On API level 11 and later this type is ignored and set automatically, but older devices
        // need push buffers for camera preview.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        armButton = findViewById(R.id.armButton);
        armButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In preview mode, tapping only opens the editable mask grid with a three-second
                // close timer; arming happens when the grid closes with at least one cell
                // selected. In surveillance mode, tapping disarms at once and tells the service.
                if(detectionMode == PREVIEW_MODE){
                    if(gridDismissTimer == null){
                        gridDismissTimer = new Timer();
                        gridDismissTimer.schedule(new gridDismissTimerTask(), 3000L);
                    }
                    showMotionDetectionMask(true);
                }else{
                    runOnUiThread(disarmCamera);
                    detectionMode = PREVIEW_MODE;
                    CamService.handleMessage(CamService.MSG_SURVEILLANCE, PREVIEW_MODE);
                }
            }
        });
        // Restores the saved motion-detection state. The runnables update the arm icon and
        // preferences, and the service is told the mode either way.
        if(appPrefs.getIsMotionDetectionEnabled()) {
            runOnUiThread(armCamera);
            detectionMode = SURVEILLANCE_MODE;
            String myGridMask = appPrefs.getGridMask();
            LogManager.d(TAG, "gridMask = " + myGridMask);
            CamService.handleMessage(CamService.MSG_SURVEILLANCE, detectionMode);
        }else{
            runOnUiThread(disarmCamera);
            detectionMode = PREVIEW_MODE;
            CamService.handleMessage(CamService.MSG_SURVEILLANCE, detectionMode);
        }
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record state lives in CamService.mEnableRecording. The button flips it,
                // changes the icon and tells the service.
                if(!CamService.mEnableRecording){
                    runOnUiThread(startRecord);
                    CamService.handleMessage(CamService.MSG_RECORDING, RECORDING_ON);
                    CamService.mEnableRecording = true;
                }else{
                    runOnUiThread(stopRecord);
                    CamService.handleMessage(CamService.MSG_RECORDING, RECORDING_OFF);
                    CamService.mEnableRecording = false;
                }
            }
        });
        // Brings the record icon in line with the service's current state and repeats that state
        // to the service.
        if(CamService.mEnableRecording){
            runOnUiThread(startRecord);
            CamService.handleMessage(CamService.MSG_RECORDING, RECORDING_ON);
        }else{
            runOnUiThread(stopRecord);
            CamService.handleMessage(CamService.MSG_RECORDING, RECORDING_OFF);
        }

        blackScreen = findViewById(R.id.black_screen);
        // Tapping the black screen leaves power saving: fullscreen and keep-screen-on are cleared.
        blackScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blackScreen.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The countdown runs only on API level 26 and later, both here and in onResume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startPowerSavingCountDown();
                }
            }
        });
        bottomPanel = findViewById(R.id.bottom_panel);
        powerSavingText = findViewById(R.id.powerSavingText);
        powerSavingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPowerSavingMode();
            }
        });
        reverseCamButton = findViewById(R.id.reverseCameraButton);
        reverseCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera switch goes through the ComManager's event listener rather than
                // straight to the camera. Before sign-in comManager is null, and the resulting
                // NullPointerException is swallowed, so the tap does nothing.
                try {
                    comManager.getEventListener().handleCommEvents(ComManager.EVENT_REVERSE_CAMERA, "", null);
                }catch (NullPointerException e){}
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the preview asks the camera to focus once. A RuntimeException, for
                // example when no camera is open or autofocus is unsupported, is ignored.
                try {
                    ((MyApplication) getApplication()).appComponents.camera.autoFocus(null);
                } catch (RuntimeException e) {
                }
            }
        });

        // Computes the next arm and disarm times and starts DetectionTask when the schedule is
        // enabled.
        setupAutoDetectionSchedule();

        zoomBar = findViewById(R.id.zoomBar);
        zoomBar.setMax(100);
        // SeekBar clamps the unloaded value -1 to 0. surfaceChanged loads the saved zoom later.
        zoomBar.setProgress(zoomSetting);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            // User drags change the zoom under the exit lock and only while a camera exists. The
            // percentage is saved, the camera zoom index is set, the ratio label is updated and
            // the service gets MSG_ZOOM. Programmatic changes such as zoomCamera's setProgress
            // have fromUser false and are skipped here.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                synchronized (exitCamViewLock) {
                    if(((MyApplication) getApplication()).appComponents.camera != null) {
                        if(fromUser) {
                            zoomSetting = progress;
                            appPrefs.setCameraZoom(zoomSetting);
                            try {
                                Camera.Parameters params = ((MyApplication)getApplication()).appComponents.camera.getParameters();
                                if (params.isZoomSupported()) {
                                    // Maps the percentage to a zoom index with integer division.
                                    // With maxZoom 60 and 50% the index is 30; with maxZoom 30 and
                                    // 33% it is 990 / 100 = 9.
                                    int index = maxZoom * zoomSetting / 100;
                                    TextView zoomText = findViewById(R.id.zoomText);
                                    // The camera's zoom ratios are in hundredths, so a ratio of
                                    // 250 at the chosen index shows as "2.5X".
                                    zoomText.setText(String.format("%.1fX", params.getZoomRatios().get(index) / 100f));
                                    params.setZoom(index);
                                    ((MyApplication)getApplication()).appComponents.camera.setParameters(params);
                                    CamService.handleMessage(CamService.MSG_ZOOM, zoomSetting);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
        // Each tap shows the exposure bar at the saved value and hides it ten seconds later. The
        // listeners are attached again on every tap, and the new ones replace the old.
        findViewById(R.id.exposureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exposureSeekBar = findViewById(R.id.exposureSeekBar);
                exposureSeekBar.setMax(100);
                // The saved exposure is a fraction from 0 to 1, shown as 0 to 100 on the bar.
                exposureSeekBar.setProgress((int) (appPrefs.getExposureCompensation() * 100));
                exposureSeekBar.setVisibility(View.VISIBLE);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exposureSeekBar.setVisibility(View.GONE);
                    }
                }, 10000);
                exposureSeekBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exposureSeekBar.setProgress((int) (appPrefs.getExposureCompensation() * 100));
                    }
                });
                exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        synchronized (exitCamViewLock) {
                            if (((MyApplication) getApplication()).appComponents.camera != null) {
                                if (fromUser) {
                                    // Example: progress 75 gives 0.75. With a maximum compensation
                                    // of 12 the camera gets (int)(12 * 0.75) = 9. Progress 0 gives
                                    // 0, so this bar covers only 0 up to the maximum.
                                    float exp = Math.max(0f, Math.min(progress / 100f, 1f));
                                    appPrefs.setExposureCompensation(exp);
                                    try {
                                        Camera.Parameters params = ((MyApplication) getApplication()).appComponents.camera.getParameters();
                                        params.setExposureCompensation((int) (params.getMaxExposureCompensation() * exp));
                                        ((MyApplication) getApplication()).appComponents.camera.setParameters(params);
                                    } catch (Exception e) {
                                        LogManager.e(TAG, "failed to adjust exposure compensation", e);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        flashButton = findViewById(R.id.lightButton);
        // isLightOn holds the torch state; the runnables change both the icon and the camera flash
        // mode.
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLightOn){
                    isLightOn = false;
                    runOnUiThread(turnOffLight);
                }else{
                    isLightOn = true;
                    runOnUiThread(turnOnLight);
                }
            }
        });

        ((MyApplication)getApplication()).appComponents.camViewListener = new CamViewListener() {
            @Override
            public void handleMessage(int msg, int value) {
                switch(msg){
                    // The service could not load what it needs, so the screen reports it and
                    // closes.
                    case CamService.MSG_LOADLIBERROR: // failed to load library
                        Toast.makeText(CamView.this, getString(R.string.toast_load_lib_error), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case CamService.MSG_BRING_TO_FOREGROUND: // bring to foreground
                        runOnUiThread(bringToForeground);
                        break;
                    // Reducing the bitrate is handled by reopening the surface, so surfaceChanged
                    // picks the preview size again.
                    case CamService.MSG_REDUCE_KBPS: // reduce kbps
                        LogManager.d(TAG, "CamService.MSG_REDUCE_KBPS");
                        restartSurface();
                        break;
                    case CamService.MSG_RESTART_SURFACE: // start surface
                        restartSurface();
                        break;
                    case CamService.MSG_FLASH_LIGHT: // turn light
                        if(value == 0){
                            runOnUiThread(turnOffLight);
                        }else{
                            runOnUiThread(turnOnLight);
                        }
                        break;
                    case CamService.MSG_ZOOM: // zoom
                        // maxZoom is 0 when the camera has no zoom, and the zoom is skipped then.
                        // The runnable applies the current static zoomSetting.
                        if (maxZoom != 0) {
                            runOnUiThread(zoomCamera);
                        }
                        break;
                    case CamService.MSG_SURVEILLANCE: // surveillance
                        LogManager.d(TAG, "MSG_SURVEILLANCE");
                        // Acts only when the mode changes, so repeated messages for the current
                        // mode do nothing. Returning to preview is reported back to the service;
                        // arming is not.
                        if(value == SURVEILLANCE_MODE && detectionMode != SURVEILLANCE_MODE) {
                            detectionMode = SURVEILLANCE_MODE;
                            runOnUiThread(armCamera);
                        } else if(value == PREVIEW_MODE && detectionMode != PREVIEW_MODE){
                            runOnUiThread(disarmCamera);
                            detectionMode = PREVIEW_MODE;
                            CamService.handleMessage(CamService.MSG_SURVEILLANCE, PREVIEW_MODE);
                        }
                        break;
                    case CamService.MSG_RECORDING: // record
                        if(value == RECORDING_ON){
                            runOnUiThread(startRecord);
                        }else{
                            runOnUiThread(stopRecord);
                        }
                        break;
                    // Flips the camera choice, saves it and reopens the surface so surfaceCreated
                    // opens the other camera.
                    case CamService.MSG_REVERSE_CAMERA: // switch camera
                        reverseCamera = !reverseCamera;
                        appPrefs.setIsUsingFrontCamera(reverseCamera);
                        restartSurface();
                        break;
                    case CamService.MSG_SETUP_AUTO_DETECTION_SCHEDULE: // auto detection schedule changed
                        setupAutoDetectionSchedule();
                        break;
                    default:break;
                }
            }
        };
    }

    /**
     * Shows the black screen, goes fullscreen and keeps the screen on, so the device stays awake
     * with nothing visible. The countdown timer and animator are dropped, so the next countdown
     * starts clean and slides the panel again.
     */
    private void enterPowerSavingMode(){
        if(powerSavingTimer != null) {
            powerSavingTimer.cancel();
            powerSavingTimer.purge();
            powerSavingTimer = null;
        }
        // Zero here stops a pending tick's decrement from reaching 0 again, because the
        // pre-decrement turns 0 into -1.
        secondsToEnterPowerSaving = 0;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        blackScreen.setVisibility(View.VISIBLE);
        if(powerSavingAnimator != null){
            powerSavingAnimator.cancel();
            powerSavingAnimator = null;
        }
    }

    /**
     * Restarts the countdown from 60 on a daemon timer ticking every second, after a first delay
     * of one second. Any running countdown is cancelled first, so two timers never tick together.
     */
    private void startPowerSavingCountDown(){
        if(powerSavingTimer != null) {
            powerSavingTimer.cancel();
            powerSavingTimer.purge();
            powerSavingTimer = null;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        secondsToEnterPowerSaving = 60;
        powerSavingTimer = new Timer(true);
        powerSavingTimer.scheduleAtFixedRate(new PowerSavingTask(), 1000, 1000);
    }

    /**
     * Turns the saved start and end times into the next arm time (startTime) and disarm time
     * (endTime), and restarts the per-minute DetectionTask. No task runs when the schedule is off
     * or when start equals end.
     */
    private void setupAutoDetectionSchedule(){
        boolean isAutoDetection = appPrefs.getIsAutoDetectionEnabled();
        if(isAutoDetection) {
            int startHour = appPrefs.getStartHour();
            int startMin = appPrefs.getStartMin();
            // A start of 00:00 is moved to 00:01.
            if(startHour == 0 && startMin == 0){
                startMin = 1;
            }
            int endHour = appPrefs.getEndHour();
            int endMin = appPrefs.getEndMin();
            // When start equals end there is no time to detect in, and nothing is scheduled.
            if(startHour != endHour || startMin != endMin) {
                Date date = Calendar.getInstance().getTime();
                // Builds today's date at the saved hour and minute in local time with the
                // Date(year, month, day, hour, minute) constructor.
                Date start = new Date(date.getYear(), date.getMonth(), date.getDate(), startHour, startMin);
                // A start time already passed today moves to tomorrow. Example: at 10:00 with
                // start 22:00 and end 06:00, startTime is today 22:00 and endTime is tomorrow
                // 06:00.
                if (date.after(start)) {
                    startTime = start.getTime() + (24 * 60 * 60 * 1000);
                } else {
                    startTime = start.getTime();
                }
                Date end = new Date(date.getYear(), date.getMonth(), date.getDate(), endHour, endMin);
                if (date.after(end)) {
                    endTime = end.getTime() + (24 * 60 * 60 * 1000);
                } else {
                    endTime = end.getTime();
                }
            } else {
                isAutoDetection = false;
            }
        }
        // The old timer is dropped before any new one starts, so a reload never leaves two
        // DetectionTasks running.
        if(detectionTimer != null) {
            detectionTimer.cancel();
            detectionTimer.purge();
            detectionTimer = null;
        }
        if(isAutoDetection) {
            detectionTimer = new Timer(true);
            // A daemon timer whose first check is after two seconds and then every minute. A
            // boundary is therefore acted on up to a minute late.
            detectionTimer.scheduleAtFixedRate(new DetectionTask(), 2000, 60000);
        }
    }

    /**
     * Arms or disarms once per boundary. When now has reached startTime it arms, if today is a
     * chosen weekday and the camera is not armed, and moves startTime a day ahead. Otherwise, when
     * now has reached endTime, it disarms on a chosen weekday and moves endTime a day ahead.
     * Because of the else, a missed start is handled before a missed end.
     */
    private class DetectionTask extends TimerTask{

        @Override
        public void run() {
            Calendar cal = Calendar.getInstance();
            // Today's short weekday name and the short weekday table both come from the default
            // locale, so the string comparison below finds today's entry.
            String weekDay = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            LogManager.d(TAG, "current time = " + cal.getTimeInMillis());
            String[] dayOfTheWeek = DateFormatSymbols.getInstance().getShortWeekdays();
            int detectionDay = appPrefs.getDetectionWeekdays();
            // Bit i of the saved weekday mask stands for the i-th day here: Sunday 1, Monday 2,
            // Tuesday 4, up to Saturday 64. For example, a mask of 62 covers Monday to Friday.
            int[] dayBit = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
            int index = 1;
            boolean isToday = false;
            // The table is indexed by the Calendar day constants (1 for Sunday to 7 for Saturday),
            // while index doubles to move along the mask bits.
            for (int day : dayBit) {
                if (weekDay.equals(dayOfTheWeek[day]) &&
                        (detectionDay & index) != 0) {
                    isToday = true;
                    break;
                }
                index *= 2;
            }

            if(cal.getTimeInMillis() >= startTime){
                if(detectionMode != SURVEILLANCE_MODE) {
                    if(isToday) {
                        runOnUiThread(armCamera);
                        detectionMode = SURVEILLANCE_MODE;
                        CamService.handleMessage(CamService.MSG_SURVEILLANCE, SURVEILLANCE_MODE);
                    }
                }
                // startTime moves one day ahead whether or not today is a detection day, also
                // when the camera is already in surveillance mode.
                startTime += (24 * 60 * 60 * 1000);
            }else if(cal.getTimeInMillis() >= endTime){
                // Disarming also needs today to be a chosen weekday. endTime moves a day ahead
                // either way.
                if(detectionMode != PREVIEW_MODE && isToday) {
                    runOnUiThread(disarmCamera);
                    detectionMode = PREVIEW_MODE;
                    CamService.handleMessage(CamService.MSG_SURVEILLANCE, PREVIEW_MODE);
                }
                endTime += (24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Handles the result from the settings screen the drawer opened with request code 20960.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the settings screen from the drawer changed settings: its schedule applies now
        if (requestCode == 20960 && resultCode == RESULT_OK) {
            setupAutoDetectionSchedule();
        }
    }

    /**
     * Looks for CamService's class name in the system's list of running services. On recent
     * Android versions that list holds only this app's own services, which is enough for this
     * check.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CamService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * UI-thread part of closing the grid. It removes the cells, hides the layout and clears the
     * pending-close timer. Run alone, as onBackPressed does, it closes the grid without saving the
     * mask.
     */
    private Runnable dismissGrid = new Runnable() {
        @Override
        public void run() {
            gridLayout.removeAllViews();
            gridLayout.setVisibility(View.GONE);
            gridDismissTimer = null;
        }
    };

    /**
     * Builds the motion-mask grid with one cell for each column and row of the layout, each cell
     * set from the saved mask. isMaskOn decides whether the cells can be toggled and whether
     * closing saves the mask. A grid that already has cells is left as it is.
     */
    private void showMotionDetectionMask(boolean isMaskOn) {
        // dismissGrid empties the layout, so an empty layout is rebuilt here with cells from the
        // current saved mask.
        if(gridLayout == null || (gridLayout != null && gridLayout.getChildCount() == 0)) {
            gridLayout = findViewById(R.id.mygrid);
            RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            gridLayout.setVisibility(View.VISIBLE);
            // dismissGrid reads this flag to decide whether to save the mask and arm, so a
            // read-only grid, as shown by onResume, saves nothing.
            gridLayout.setEnabled(isMaskOn);
            // the column count and the row count come from the layout
            int colCount = gridLayout.getColumnCount();
            int rowCount = gridLayout.getRowCount();

            // One cell per layout position in row-major order, matching the one character per cell
            // in the saved mask. A 4 × 3 grid uses a 12-character mask.
            gridElements = new GridElement[colCount * rowCount];
            String gridMask = appPrefs.getGridMask();

            // create the grid elements and
            // add them to the layout
            int count = 0;
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    GridElement gridElement = new GridElement(getApplicationContext(), j, i);
                    // Each toggle pushes the automatic close back to three seconds from now by
                    // replacing the timer.
                    gridElement.setOnToggledListener(new GridElement.OnToggledListener() {
                        @Override
                        public void OnToggled(GridElement element, boolean touchOn) {
                            if(gridDismissTimer == null){
                                gridDismissTimer = new Timer();
                                gridDismissTimer.schedule(new gridDismissTimerTask(), 3000L);
                            }else{
                                gridDismissTimer.cancel();
                                gridDismissTimer.purge();
                                gridDismissTimer = new Timer();
                                gridDismissTimer.schedule(new gridDismissTimerTask(), 3000L);
                            }
                            if(touchOn) {
                                String elementId = element.getIdX() +":"+ element.getIdY();
                                LogManager.d(TAG, "grid element at " + elementId + " is turned on");
                            }
                        }
                    });
                    gridElement.setIsEnabled(isMaskOn);

                    // Character count of the mask drives the starting state: '1' turns the cell
                    // on, any other character leaves it off.
                    gridElement.setTouchOn(gridMask.charAt(count) == '1');
                    gridElements[count++] = gridElement;
                    gridLayout.addView(gridElement);
                }
            }

            // Cell sizes are known only after layout. This listener sizes the cells once and then
            // removes itself, so a rebuilt grid adds only its own.
            gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // compute the view height and width
                    int gridLayoutWidth = gridLayout.getWidth();
                    int gridLayoutHeight = gridLayout.getHeight();
                    int colCount = gridLayout.getColumnCount();
                    int rowCount = gridLayout.getRowCount();

                    // Each cell gets an equal share of the grid minus 10 pixels, with a 5-pixel
                    // margin on every side, so cell plus margins fill the share. For a grid 1080
                    // pixels wide with 8 columns, the share is 135: a 125-pixel cell with 5 pixels
                    // on each side.
                    int cellWidth = gridLayoutWidth / colCount;
                    int cellHeight = gridLayoutHeight / rowCount;

                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < colCount; j++) {

                            GridLayout.LayoutParams gridParams = (GridLayout.LayoutParams) gridElements[i * colCount + j].getLayoutParams();

                            gridParams.width = cellWidth-10;
                            gridParams.height = cellHeight-10;

                            gridParams.setMargins(5, 5, 5, 5);

                            gridElements[i * colCount + j].setLayoutParams(gridParams);
                        }
                    }

                }
            });
        }
    }

    /**
     * Runs on the dismiss timer's thread after three seconds and calls dismissGrid, which moves
     * the view work to the UI thread.
     */
    private class gridDismissTimerTask extends TimerTask{

        @Override
        public void run() {
            dismissGrid();
        }
    }

    /**
     * Closes the grid. When it was editable, it also saves the mask and arms if any cell is on.
     * Called from the timer thread.
     */
    private void dismissGrid() {
        // Only the view changes are posted. The cell array survives removeAllViews, so the loop
        // below can still read each cell's state.
        runOnUiThread(dismissGrid);

        // An editable grid writes its mask even when every cell is off. In that case the camera is
        // not armed and an existing armed state is left as it was.
        if (gridLayout.isEnabled()) {
            StringBuilder gridMask = new StringBuilder();
            boolean shouldTurnOnMotionDetection = false;
            // Builds one character per cell in array order: "1" for on, "0" for off. A 2 × 2 grid
            // with only the first cell on gives "1000".
            for (GridElement gridElement : gridElements) {
                if (gridElement.isTouchOn()) {
                    shouldTurnOnMotionDetection = true;
                    gridMask.append("1");
                } else {
                    gridMask.append("0");
                }
            }
            appPrefs.setGridMask(gridMask.toString());
            if (shouldTurnOnMotionDetection) {
                runOnUiThread(armCamera);
                detectionMode = SURVEILLANCE_MODE;
                CamService.handleMessage(CamService.MSG_SURVEILLANCE, SURVEILLANCE_MODE);
            }
        }
    }

    /**
     * Marks the screen hidden, so exit paths defer the upgrade dialog to onResume, and stops the
     * power-saving countdown.
     */
    @Override
    protected void onPause() {
        isVisible = false;
        LogManager.i(TAG, "onPause");
        super.onPause();
        if(powerSavingTimer != null) {
            powerSavingTimer.cancel();
            powerSavingTimer.purge();
            powerSavingTimer = null;
        }
    }

    @Override
    protected void onStop() {
        LogManager.i(TAG, "onStop");
        super.onStop();
    }

    /**
     * Shows the upgrade dialog that was deferred while the screen was hidden. It restarts the
     * power-saving countdown on API level 26 and later, closes the service-unavailable dialog once
     * the service runs and ComManager is online, and shows the mask read-only for three seconds
     * while armed.
     */
    @Override
    protected void onResume() {
        LogManager.i(TAG, "onResume");
        // Runs before isVisible is set true, so an exit from another thread in between defers the
        // dialog once more instead of losing it.
        if(shouldExit) {
            showUpgradeDialog();
        }
        isVisible = true;
        screenOffTime = 0L;
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isCamRunning) {
                startPowerSavingCountDown();
            }
        }
        if (isMyServiceRunning()) {
            if (comManager != null && comManager.isOnline(true)) {
                if (serviceUnavailableDialog != null && serviceUnavailableDialog.isShowing()) {
                    serviceUnavailableDialog.cancel();
                }
            }
        }
        // While armed, the current mask is shown with toggling off, and it closes after three
        // seconds.
        if (detectionMode == SURVEILLANCE_MODE) {
            if (gridDismissTimer == null) {
                gridDismissTimer = new Timer();
                gridDismissTimer.schedule(new gridDismissTimerTask(), 3000L);
            }
            showMotionDetectionMask(false);
        }
    }

    /**
     * Final cleanup: stops the service, cancels every timer, releases the wake lock, destroys the
     * banner ad and clears keep-screen-on.
     */
    @Override
    protected void onDestroy()
    {
        LogManager.e(TAG, "onDestroy");
        stopService(new Intent(CamView.this, CamService.class));
        isCamRunning = false;
        if(balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer.purge();
            balanceTimer = null;
        }
        if(detectionTimer != null) {
            detectionTimer.cancel();
            detectionTimer.purge();
            detectionTimer = null;
        }
        if(gridDismissTimer != null) {
            gridDismissTimer.cancel();
            gridDismissTimer.purge();
            gridDismissTimer = null;
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        if(adView != null) {
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Shows the service-unavailable message as a long toast when run on the UI thread.
     */
    private Runnable reconnectToServer = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(CamView.this, getString(R.string.dialog_service_unavailable), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sets the torch through the shared camera's parameters and updates the icon. Failures are
     * printed and the icon still changes. turnOffLight works the same way with flash off.
     */
    private Runnable turnOnLight = new Runnable() {
        @Override
        public void run() {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_on));
            try {
                Camera.Parameters parameters = ((MyApplication)getApplication()).appComponents.camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                ((MyApplication)getApplication()).appComponents.camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable turnOffLight = new Runnable() {
        @Override
        public void run() {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_off));
            try {
                Camera.Parameters parameters = ((MyApplication)getApplication()).appComponents.camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                ((MyApplication)getApplication()).appComponents.camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only the record icon changes here; the recording state is CamService.mEnableRecording.
     */
    private Runnable startRecord = new Runnable() {
        @Override
        public void run() {
            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_on));
        }
    };

    private Runnable stopRecord = new Runnable() {
        @Override
        public void run() {
            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_off));
        }
    };

    /**
     * Updates the arm icon and saves motion detection as enabled, so onCreate restores it next
     * time. disarmCamera does the opposite.
     */
    private Runnable armCamera = new Runnable() {
        @Override
        public void run() {
            armButton.setImageDrawable(getResources().getDrawable(R.drawable.motiondetect_on));
            appPrefs.setIsMotionDetectionEnabled(true);
        }
    };

    private Runnable disarmCamera = new Runnable() {
        @Override
        public void run() {
            armButton.setImageDrawable(getResources().getDrawable(R.drawable.motiondetect_off));
            appPrefs.setIsMotionDetectionEnabled(false);
        }
    };

    /**
     * Brings an existing instance of this activity to the front instead of starting a new one.
     */
    private Runnable bringToForeground = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getApplicationContext(), CamView.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };

    /**
     * Applies the current zoomSetting to the slider, preferences and camera, under the exit lock
     * and only while the camera is running. The index maths and label are the same as the slider
     * handler's.
     */
    private Runnable zoomCamera = new Runnable() {
        @Override
        public void run() {
            synchronized (exitCamViewLock) {
                // Skipped once exitView has run, because it sets isCamRunning false while holding
                // the same lock.
                if (isCamRunning) {
                    zoomBar.setProgress(zoomSetting);
                    appPrefs.setCameraZoom(zoomSetting);
                    try {
                        final Camera.Parameters params = ((MyApplication) getApplication()).appComponents.camera.getParameters();
                        if (params.isZoomSupported()) {
                            int index = maxZoom * zoomSetting / 100;
                            TextView zoomText = findViewById(R.id.zoomText);
                            zoomText.setText(String.format("%.1fX", params.getZoomRatios().get(index) / 100f));
                            params.setZoom(index);
                            ((MyApplication) getApplication()).appComponents.camera.setParameters(params);
                        }
                    } catch (Exception e) {}
                }
            }
        }
    };

    /**
     * Back first closes an open mask grid without saving it. Otherwise two presses within two
     * seconds exit the camera view and finish.
     */
    @Override
    public void onBackPressed() {
        // The pending close is cancelled, so the timer cannot later save a mask the user backed
        // out of.
        if(gridLayout != null && gridLayout.getVisibility() == View.VISIBLE) {
            if(gridDismissTimer != null) {
                gridDismissTimer.cancel();
                gridDismissTimer.purge();
                gridDismissTimer = null;
            }
            runOnUiThread(dismissGrid);
        }else {
            // The flag is set by the first press and cleared two seconds later, so only a second
            // press inside that window reaches exitView.
            if (doubleBackToExitPressedOnce) {
                exitView(true);
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.toast_click_back_again), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Stops the camera session while holding exitCamViewLock. It disarms, cancels the balance,
     * detection and power-saving timers, releases the wake lock, tells the connection when leaving
     * surveillance, stops the service, disconnects and clears the shared ComManager. Window flags
     * are cleared afterwards. The activity finishes only when isCalledBack is true; with false it
     * stays so the upgrade dialog can be shown.
     */
    private void exitView(boolean isCalledBack){
        // Holding the lock keeps the zoom and exposure listeners, zoomCamera and restartSurface
        // from running halfway through the teardown.
        synchronized (exitCamViewLock) {
            isCamRunning = false;
            runOnUiThread(disarmCamera);
            try {
                if (balanceTimer != null) {
                    balanceTimer.cancel();
                    balanceTimer.purge();
                    balanceTimer = null;
                }
                if(detectionTimer != null) {
                    detectionTimer.cancel();
                    detectionTimer.purge();
                    detectionTimer = null;
                }
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
                // The connection hears about the switch to preview only when detection was on; a
                // failure here, such as a null comManager, is swallowed by the catch below so the
                // service still stops.
                if(detectionMode != PREVIEW_MODE) {
                    detectionMode = PREVIEW_MODE;
                    comManager.sendMsg("c-s0", null);
                }
                if(powerSavingTimer != null) {
                    powerSavingTimer.cancel();
                    powerSavingTimer.purge();
                    powerSavingTimer = null;
                }
            } catch (Exception e) {}
            stopService(new Intent(CamView.this, CamService.class));
            if(comManager != null) {
                comManager.disconnect();
                // the next launch connects again
                ((MyApplication) getApplication()).comManager = null;
            }
        }
        // Leaves any power-saving window state behind so the screen can turn off again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(isCalledBack) {
            finish();
        }
    }

    /**
     * Builds the exit confirmation for DIALOG_ID_EXIT. Exit tears the camera down and finishes;
     * Cancel only closes the dialog. Any other id returns null.
     */
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id)
    {
        super.onCreateDialog(id);
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id)
        {
            case DIALOG_ID_EXIT:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dialog_exit_cam));
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.dialog_exit));
                builder.setIcon(R.drawable.warning);
                builder.setPositiveButton(getString(R.string.dialog_exit), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        exitView(true);
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // デフォルトではダイアログをキャンセルするのみ
                    }
                });
                dialog = builder.create();   // 作成
                break;
        }
        return dialog;
    }

    /**
     * Configures and starts the preview, but only when the preview is not running and a camera is
     * open. It sets zoom, preview size, display orientation, NV21 format, autofocus, frame rate
     * and exposure, then starts the preview. Once it is running it starts the service and prepares
     * cloud folders. restartSurface calls it by hand with the saved size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        LogManager.d(TAG, "surfaceChanged, w = " + w + " h =" + h);
        // Saved for restartSurface, which calls this method with the last known size.
        surfaceW = w;
        surfaceH = h;
        if(!isPreviewRunning && ((MyApplication)getApplication()).appComponents.camera != null){
            try {
                LogManager.d(TAG, "CameraInstance is " + ((MyApplication)getApplication()).appComponents.camera.toString());
                ((MyApplication)getApplication()).appComponents.camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                String resolution = appPrefs.getVideoResolution();
                Camera.Parameters parameters = ((MyApplication)getApplication()).appComponents.camera.getParameters();
                // Without zoom support the slider is hidden and maxZoom is set to 0, the value the
                // MSG_ZOOM handler checks for.
                if(!parameters.isZoomSupported()){
                    zoomBar.setVisibility(View.INVISIBLE);
                    maxZoom = 0;
                } else {
                    // -1 means no zoom loaded yet, so the saved percentage is read once. Later
                    // restarts keep the value currently in memory.
                    if(zoomSetting == -1) {
                        zoomSetting = appPrefs.getCameraZoom();
                    }
                    maxZoom = parameters.getMaxZoom();
                    // Example: maxZoom 99 and 40% give 3960 / 100 = 39. Index 0 is not written.
                    int index = maxZoom * zoomSetting / 100;
                    if(index != 0) {
                        parameters.setZoom(index);
                    }
                }
                // A null list means the camera cannot be configured, so the screen reports the
                // problem and closes.
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                if(sizes == null){
                    Toast.makeText(this, getString(R.string.toast_camera_not_working), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Camera.Size optimalSize = null;
                // Ratio of the longer side to the shorter side, so portrait and landscape surfaces
                // compare the same way. 1920 × 1080 gives 1.78.
                double aspectRatio = w > h ? (double)w/(double)h : (double)h/(double)w;
                double bestDelta = Double.MAX_VALUE;
                int targetResolution = 480;
                int targetMinimum = 320;
                // The device rotation is taken as 0, so the preview turns by the sensor
                // orientation alone. For a front camera the result is mirrored: orientation 270
                // gives 90.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    android.hardware.Camera.CameraInfo info =
                            new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(cameraId, info);
                    int rotation = 0;
                    int degrees = (info.orientation - rotation + 360) % 360;
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        degrees = (360 - (info.orientation + rotation) % 360) % 360;
                    }
                    ((MyApplication)getApplication()).appComponents.camera.setDisplayOrientation(degrees);
                }
                // Maps the saved resolution to a target preview height. The usable band runs from
                // 320 up to the target, or from 280 to 320 for "320p". A reduced-resolution state
                // in the service forces 480. An unknown value keeps the default target of 480.
                if(resolution.compareTo("320p") == 0){
                    targetResolution = 320;
                    targetMinimum = 280;
                }else if(resolution.compareTo("480p") == 0 || CamService.isReducedResolution) {
                    targetResolution = 480;
                }else if(resolution.compareTo("720p") == 0) {
                    targetResolution = 720;
                }else if(resolution.compareTo("1080p") == 0) {
                    targetResolution = 1080;
                }

                // pick the preview size whose height is closest to the target and whose aspect ratio best matches the surface
                for (Camera.Size size : sizes) {
                    double optWidth = size.width;
                    double optHeight = size.height;
                    double ratio = optWidth / optHeight;
                    // Heights outside the band are skipped.
                    if ((size.height > targetResolution) ||
                            (size.height < targetMinimum)) {
                        continue;
                    }
                    // A size farther from the target height than the current pick is skipped. A
                    // size at least as close replaces the pick when its aspect ratio is closer to
                    // the surface, or when it is taller.
                    if (optimalSize != null) {
                        if(Math.abs(targetResolution - optimalSize.height) < Math.abs(targetResolution - size.height)){
                            continue;
                        }
                        // Example at target 720 on a 1920 × 1080 surface: 1280 × 720 is taken
                        // first with delta 0. 960 × 720 is equally close in height but neither
                        // better in ratio nor taller, so it is skipped. 640 × 480 is farther from
                        // 720 and is also skipped.
                        if ((Math.abs(ratio - aspectRatio) < bestDelta) ||
                                (size.height > optimalSize.height)) {
                            bestDelta = Math.abs(ratio - aspectRatio);
                            optimalSize = size;
                            LogManager.d(TAG, "OptimalSize: w=" + size.width + " ,h=" + size.height + " bestDelta=" + bestDelta);
                        }
                    } else {
                        if (Math.abs(ratio - aspectRatio) < bestDelta) {
                            bestDelta = Math.abs(ratio - aspectRatio);
                            optimalSize = size;
                            LogManager.d(TAG, "OptimalSize: w=" + size.width + " ,h=" + size.height + " bestDelta=" + bestDelta);
                        }
                    }
                }
                // When nothing fits the band, the middle entry of the supported list is used
                // instead.
                if (optimalSize != null) {
                    LogManager.d(TAG, "OptimalSize: w=" + optimalSize.width + " ,h=" + optimalSize.height);
                    parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                }else{
                    if(sizes.size() > 0) {
                        optimalSize = sizes.get(sizes.size()/2);
                        LogManager.d(TAG, "override optimalSize: w=" + optimalSize.width + " ,h=" + optimalSize.height);
                        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                    }
                }
                // The service gets the chosen frame size.
                CamService.imageHeight = optimalSize.height;
                CamService.imageWidth = optimalSize.width;
                // Previews taller than 480 lines mark the high-bitrate setting.
                if((parameters.getPreviewSize().height > 480)){
                    isHighKbpsSettings = true;
                }else{
                    isHighKbpsSettings = false;
                }
                // NV21 is the camera preview format set here.
                parameters.setPreviewFormat(ImageFormat.NV21);
                List<String> focusModes = parameters.getSupportedFocusModes();
                // Autofocus is set whenever the camera lists it; other focus modes are only
                // logged.
                for (String focusMode : focusModes) {
                    LogManager.d(TAG, focusMode);
                    if(focusMode.compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0){
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Ranges are in frames per second times 1000. Starting from the first entry,
                    // the loop keeps the range with the lowest maximum that is still at least
                    // 5000. Example: [15000,15000], [7500,30000], [5000,10000] ends at
                    // [5000,10000].
                    List<int[]> range = parameters.getSupportedPreviewFpsRange();
                    if(range != null && range.size() > 0) {
                        int[] rangeSelected = range.get(0);
                        for (int[] item : range) {
                            if (item[1] < rangeSelected[1]) {
                                if (item[1] >= 5000) {
                                    rangeSelected = item;
                                }
                            }
                        }
                        parameters.setPreviewFpsRange(rangeSelected[0], rangeSelected[1]);
                    }
                }
                // A stored value of 0.5 skips this step here; surfaceCreated applies the stored
                // value whenever it opens a camera.
                if(appPrefs.getExposureCompensation() != 0.5){
                    parameters.setExposureCompensation((int)(parameters.getMaxExposureCompensation() * appPrefs.getExposureCompensation()));
                }
                ((MyApplication)getApplication()).appComponents.camera.setParameters(parameters);
            }catch (RuntimeException e){
                e.printStackTrace();
            }
            try {
                ((MyApplication)getApplication()).appComponents.camera.startPreview();
                // The service is started here only after sign-in, when comManager is set;
                // onSignInCompleted starts it otherwise.
                if(comManager != null) {
                    Intent intent = new Intent(this, CamService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(intent);
                }
                // Set only after startPreview succeeded. If startPreview throws, the flag stays
                // false and the next surface change tries again.
                isPreviewRunning = true;
                // When a Dropbox client exists and Dropbox is the chosen cloud, a background
                // thread creates the log and event folders and deletes and recreates the
                // notification folder. These network calls must stay off the main thread.
                if(DropboxClientFactory.getClient() != null && appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX) {
                    // Creating a new thread to run on
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each folder step has its own try, so a failure such as a folder that
                            // already exists is logged and the later steps still run.
                            try {
                                // Calling the DbxClient to create a folder at the given path
                                FolderMetadata folder = DropboxClientFactory.getClient().files().createFolder("/log");
                                LogManager.d(TAG, folder.getName());
                            } catch (CreateFolderErrorException e) {
                                if (e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()) {
                                    LogManager.e(TAG, "Something already exists at the path.");
                                } else {
                                    LogManager.e(TAG, "Some other CreateFolderErrorException occurred...", e);
                                }
                            } catch (Exception e) {
                                LogManager.e(TAG, "Some other Exception occurred...", e);
                            }
                            try {
                                // Calling the DbxClient to create a folder at the given path
                                FolderMetadata folder = DropboxClientFactory.getClient().files().createFolder("/event");
                                LogManager.d(TAG, folder.getName());
                            } catch (CreateFolderErrorException e) {
                                if (e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()) {
                                    LogManager.e(TAG, "Something already exists at the path.");
                                } else {
                                    LogManager.e(TAG, "Some other CreateFolderErrorException occurred...", e);
                                }
                            } catch (Exception e) {
                                LogManager.e(TAG, "Some other Exception occurred...", e);
                            }

                            try {
                                // Calling the DbxClient to delete the folder at the given path
                                Metadata folder = DropboxClientFactory.getClient().files().delete("/notification");
                                LogManager.d(TAG, folder.getName());
                            } catch (CreateFolderErrorException e) {
                                if (e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()) {
                                    LogManager.e(TAG, "Something already exists at the path.");
                                } else {
                                    LogManager.e(TAG, "Some other CreateFolderErrorException occurred...", e);
                                }
                            } catch (Exception e) {
                                LogManager.e(TAG, "Some other Exception occurred...", e);
                            }

                            try {
                                // Calling the DbxClient to create a folder at the given path
                                FolderMetadata folder = DropboxClientFactory.getClient().files().createFolder("/notification");
                                LogManager.d(TAG, folder.getName());
                            } catch (CreateFolderErrorException e) {
                                if (e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()) {
                                    LogManager.e(TAG, "Something already exists at the path.");
                                } else {
                                    LogManager.e(TAG, "Some other CreateFolderErrorException occurred...", e);
                                }
                            } catch (Exception e) {
                                LogManager.e(TAG, "Some other Exception occurred...", e);
                            }
                        }
                    }).start();
                }
            } catch (RuntimeException e) {
                Toast.makeText(this, getString(R.string.toast_camera_not_working), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens a camera when the preview is not running or no camera is open. It uses the front
     * camera when reverseCamera is set, otherwise id 0, and falls back to trying every camera id.
     * If none opens, it reports the problem and finishes. A newly opened camera gets the surface
     * and the saved exposure, and isPreviewRunning is cleared so surfaceChanged configures it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogManager.d(TAG, "surfaceCreated");
        // A camera that is already open is attached to the new surface first. This is the whole
        // job when the preview is already running.
        if(((MyApplication)getApplication()).appComponents.camera != null){
            try {
                ((MyApplication)getApplication()).appComponents.camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!isPreviewRunning || ((MyApplication)getApplication()).appComponents.camera == null) {
            LogManager.d(TAG, "start camera");
            // Set from reverseCamera on every open, so it reflects the camera chosen this time.
            isFrontCam = false;
            if (reverseCamera) {
                isFrontCam = !isFrontCam;
            }
            if (isFrontCam) {
                cameraId = appPrefs.getFrontCameraId();
                // -999 stands for no saved front camera id. The cameras are scanned for the first
                // front-facing one; if it opens, its id is saved and the test instance is released
                // so it can be opened again below.
                if (cameraId == -999) {
                    android.hardware.Camera.CameraInfo info =
                            new android.hardware.Camera.CameraInfo();
                    int numCameras = android.hardware.Camera.getNumberOfCameras();
                    for (int i = 0; i < numCameras; i++) {
                        try {
                            android.hardware.Camera.getCameraInfo(i, info);
                            // The scan stops at the first front-facing camera even if it fails to
                            // open. In that case cameraId stays -999 and the general fallback
                            // below takes over.
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                Camera testCamera = getCameraInstance(i);
                                if (testCamera != null) {
                                    cameraId = i;
                                    LogManager.d(TAG, "cameraId = " + cameraId);
                                    appPrefs.setFrontCameraId(cameraId);
                                    testCamera.release();
                                }
                                break;
                            }
                        } catch (Exception e) {
                            finish();
                            Toast.makeText(CamView.this, getString(R.string.toast_rear_camera_not_available), Toast.LENGTH_LONG).show();
                        }
                    }
                    LogManager.d(TAG, "cameraId = " + cameraId);
                }
                if (cameraId != -999) {
                    ((MyApplication)getApplication()).appComponents.camera = getCameraInstance(cameraId);
                }
            } else {
                // Without the front camera, camera id 0 is opened.
                cameraId = 0;
                ((MyApplication)getApplication()).appComponents.camera = getCameraInstance(cameraId);
            }

            // Fallback for when the chosen camera did not open. The ids are tried in turn until one
            // opens, and that one is kept.
            if (((MyApplication)getApplication()).appComponents.camera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                android.hardware.Camera.CameraInfo info =
                        new android.hardware.Camera.CameraInfo();
                int numCameras = android.hardware.Camera.getNumberOfCameras();
                for (int i = 0; i < numCameras && ((MyApplication)getApplication()).appComponents.camera == null; i++) {
                    android.hardware.Camera.getCameraInfo(i, info);
                    try {
                        ((MyApplication)getApplication()).appComponents.camera = android.hardware.Camera.open(i);
                    } catch (RuntimeException e) {
                        LogManager.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                    }
                }
            }

            // With no camera at all the activity finishes. The block below is skipped because the
            // camera is still null.
            if (((MyApplication)getApplication()).appComponents.camera == null) {
                Toast.makeText(CamView.this, getString(R.string.toast_camera_not_working), Toast.LENGTH_LONG).show();
                LogManager.e(TAG, "no camera is available");
                finish();
            }

            if (((MyApplication)getApplication()).appComponents.camera != null) {
                try {
                    ((MyApplication)getApplication()).appComponents.camera.setPreviewDisplay(holder);
                    // Cleared so the next surfaceChanged call configures this camera and starts
                    // its preview.
                    isPreviewRunning = false;
                    Camera.Parameters parameters = ((MyApplication)getApplication()).appComponents.camera.getParameters();
                    parameters.setExposureCompensation((int) (parameters.getMaxExposureCompensation() * appPrefs.getExposureCompensation()));

                    ((MyApplication)getApplication()).appComponents.camera.setParameters(parameters);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sets the unexpected-quit flag in preferences once a camera has been opened and
                // set up.
                appPrefs.setUnexpectedQuit(true);
            }
        }
    }

    /**
     * Detaches the preview from the dying surface and records when that happened. The camera is
     * released only when closeCameraAtScreenOff is set; otherwise it stays open with no display,
     * ready for the next surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogManager.d(TAG, "surfaceDestroyed");
        if(((MyApplication)getApplication()).appComponents.camera != null) {
            try {
                ((MyApplication)getApplication()).appComponents.camera.setPreviewDisplay(null);
                screenOffTime = System.currentTimeMillis();
                // After a release the shared camera is null and isPreviewRunning is false, so the
                // next surfaceCreated and surfaceChanged open and configure a fresh one.
                if (closeCameraAtScreenOff) {
                    ((MyApplication)getApplication()).appComponents.camera.setPreviewCallback(null);
                    ((MyApplication)getApplication()).appComponents.camera.stopPreview();
                    ((MyApplication)getApplication()).appComponents.camera.release();
                    ((MyApplication)getApplication()).appComponents.camera = null;
                    isPreviewRunning = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Losing the surface while the camera still runs gets a warning toast.
        if(isCamRunning){
            Toast.makeText(this, getString(R.string.toast_camview_warning), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the camera by id on API level 9 and later, or the default camera before that. Any
     * failure, such as a camera in use or an invalid id, gives null instead of an exception.
     */
    private Camera getCameraInstance(int id){
        Camera c = null;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                c = Camera.open(id); // attempt to get a Camera instance
            }else{
                c = Camera.open();
            }
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Reopens and reconfigures the camera by running the surface callbacks with the saved size,
     * while holding the exit lock and only while running. Afterwards it reports the new preview
     * size and, when armed, repeats surveillance mode to the service.
     */
    private void restartSurface(){
        synchronized (exitCamViewLock) {
            if (isCamRunning) {
                // Forces surfaceCreated to open a camera and surfaceChanged to configure it again,
                // as after a camera switch or a bitrate change.
                isPreviewRunning = false;
                surfaceCreated(surfaceHolder);
                surfaceChanged(surfaceHolder, 0, surfaceW, surfaceH);
                try {
                    // Sends the new preview size as "rs-" followed by width, comma and height, for
                    // example "rs-1280,720". A null comManager or camera throws a
                    // NullPointerException that is swallowed here.
                    comManager.sendMsg("rs-" + ((MyApplication)getApplication()).appComponents.camera.getParameters().getPreviewSize().width
                            + "," + ((MyApplication)getApplication()).appComponents.camera.getParameters().getPreviewSize().height, null);
                    if (detectionMode == SURVEILLANCE_MODE) {
                        CamService.handleMessage(CamService.MSG_SURVEILLANCE, SURVEILLANCE_MODE);
                    }
                } catch (NullPointerException e) {
                }
            }
        }
    }

    /**
     * Free-tier screen. It shows the hour balance, starts the three-minute balance charge, adds a
     * banner ad while the balance is under 72 hours, and loads a rewarded ad for the out-of-trial
     * screen.
     */
    @Override
    public void showFreeUI() {
        trialHourLeft.setVisibility(View.VISIBLE);
        // An empty balance is topped up to one hour, so the camera can run when the free UI opens.
        if(appPrefs.getCameraHourBalance() == 0){
            appPrefs.setCameraHourBalance(1f);
        }
        updateCameraHourBalance(appPrefs.getCameraHourBalance());
        // A daemon timer whose first charge comes three minutes after start, then every three
        // minutes.
        balanceTimer = new Timer(true);
        BalanceTask balanceTask = new BalanceTask();
        balanceTimer.scheduleAtFixedRate(balanceTask, 3 * 60 * 1000, 3 * 60 * 1000);
        // The banner appears only under 72 hours of balance, when no banner exists yet, and not in
        // review builds.
        if(appPrefs.getCameraHourBalance() < 72 && adView == null && !appPrefs.isReviewVersion()) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_unit_id_banner));
            adView.setAdSize(appPrefs.getAdSize(getWindowManager()));
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdOpened() {
                    // Opening the banner grants the same hours as a rewarded video and then
                    // removes the banner for this session.
                    rewardUser();
                    adHolder.removeAllViews();
                    adView.destroy();
                    adView = null;
                }

                @Override
                public void onAdLoaded() {
                    if(adView.getParent() == null) {
                        adHolder.addView(adView);
                    }
                }

            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        loadRewardedAd();
    }

    /**
     * Premium screen. It stops the balance charge, drops the rewarded ad, sets the motion event
     * limit to "2000" and hides the hour display and ad area. For the one premium status compared
     * here, it also checks the license every hour.
     */
    @Override
    public void showPremiumUI() {
        if(balanceTimer != null){
            balanceTimer.cancel();
            balanceTimer.purge();
            balanceTimer = null;
        }
        rewardVideoAd = null;
        appPrefs.setMotionEventsLimit("2000");
        navigationView.getMenu().findItem(R.id.nav_camera_hours).setVisible(false);
        trialHourLeft.setVisibility(View.GONE);
        adHolder.setVisibility(View.GONE);
        if(premiumManager.getPremiumStatus() == PremiumManager.PremiumStatus.UPGRADE_MONGODB){
            // getLicense runs on the IO scheduler and the result is handled on the main thread.
            // repeatWhen subscribes again one hour after each completed check, so the check
            // repeats hourly until the process ends.
            MyApplication.getInstance().appComponents.myApi.getLicense(appPrefs.getUserID()).toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                        @Override
                        public ObservableSource<?> apply(Observable<Object> objectObservable) throws Exception {
                            return objectObservable.delay(1, TimeUnit.HOURS);
                        }
                    })
                    .subscribe(new Consumer<LicenseStatus>() {
                        @Override
                        public void accept(LicenseStatus licenseStatus) throws Exception {
                            // The device signature is the camera name and the UUID joined by ':'.
                            // When it is missing from the license's device list, the camera stops
                            // as in BalanceTask and the upgrade dialog is shown now or on the next
                            // resume.
                            String cameraSig = appPrefs.getCameraName() + ":" + appPrefs.getUUID();
                            boolean allowed = false;
                            for(String deviceId : licenseStatus.deviceIds){
                                if(cameraSig.equals(deviceId)){
                                    allowed = true;
                                }
                            }
                            if(!allowed){
                                shouldExit = true;
                                exitView(false);
                                if(isVisible){
                                    showUpgradeDialog();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LogManager.e(TAG, throwable.getMessage(), new Exception(throwable));
                        }
                    });
        }
    }

    /**
     * Adds hours to the balance, saves them to preferences and the admin file, and refreshes the
     * display. rewardVideoAd and the banner's onAdOpened use it.
     */
    private void rewardUser(){
        float balance = appPrefs.getCameraHourBalance();
        // Balances under 24 get 24 hours, others get 12. For example, 10 becomes 34 and 30 becomes
        // 42.
        balance = balance + (balance < 24 ? 24 : 12);
        appPrefs.setCameraHourBalance(balance);
        trialManager.createAdminFile(balance);
        updateCameraHourBalance(appPrefs.getCameraHourBalance());
    }

    /**
     * Loads one rewarded ad in the background. rewardVideoAd holds it on success and is null on
     * failure; the out-of-trial screen checks for null before offering it.
     */
    private void loadRewardedAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getString(R.string.ad_unit_id_reward), adRequest, new RewardedAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardVideoAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                rewardVideoAd = rewardedAd;
            }
        });
    }

    /**
     * Shows the loaded rewarded ad and runs the given action only when the user earns the reward.
     * It does nothing when no ad is loaded.
     */
    private void showRewardedVideo(final Runnable runnable){
        if(rewardVideoAd == null){
            return;
        }
        rewardVideoAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                runnable.run();
            }
        });
    }

    /**
     * Receives numbered messages and a value. onCreate stores an instance on the application
     * components; the MSG_ constants it handles come from CamService.
     */
    public interface CamViewListener{
        void handleMessage(int msg, int value);
    }
}
