package com.mivelor.cam.common;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mivelor.auth.UserAuth;
import com.mivelor.broadcast.ConnectivityReceiver;
import com.mivelor.cam.AppComponents;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.OnBoardingActivity;
import com.mivelor.cam.R;
import com.mivelor.cam.dialog.EnableLicenseDialog;
import com.mivelor.manager.MQTTManager;
import com.mivelor.model.apiModels.LicenseStatus;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.upgrade.TrialManager;

import java.util.HashSet;

/**
 * Base of the two signed-in screens (HomeActivity for the viewer, CamView for the camera): the
 * drawer and toolbar, the sign-in refresh that makes and connects MyApplication.comManager before
 * onSignInCompleted(), the premium and trial check, and the connectivity receiver.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements PremiumManager.ShowUIListener {

    private static final String TAG = BaseAppCompatActivity.class.getName();

    protected AppPrefs appPrefs;
    protected UserAuth userAuth;
    protected PremiumManager premiumManager;
    protected TrialManager trialManager;
    protected NavigationView navigationView;
    protected DrawerLayout drawer;
    private ConnectivityReceiver connectivityReceiver;

    protected abstract int getLayout();

    protected abstract void setUpNavigationView();

    protected abstract void onSignInCompleted();

    public abstract void showFreeUI();

    public abstract void showPremiumUI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppComponents appComponents = ((MyApplication) getApplication()).appComponents;
        appPrefs = appComponents.appPrefs;
        userAuth = appComponents.userAuth;
        premiumManager = appComponents.premiumManager;
        // The constructor empties the log, event and notification folders: make it once.
        if (appComponents.trialManager == null) {
            appComponents.trialManager = new TrialManager(getApplicationContext(), appPrefs);
            // Reads or makes the admin file, which gives this device its UUID (the device id's suffix).
            appComponents.trialManager.isAdminFileValid();
            // New app data takes the hours the admin file kept (48 in a new one).
            if (!appPrefs.isCameraHourBalanceGiven()) {
                appPrefs.setCameraHourBalance(appComponents.trialManager.getTrialBalance());
            }
        }
        trialManager = appComponents.trialManager;

        setContentView(getLayout());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        setUpNavigationView();

        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Without a stored sign-in, refreshToken never calls back: onboarding signs the user in.
        if (!userAuth.isAuthGranted() || appPrefs.getUserID().isEmpty()) {
            restart();
            return;
        }
        userAuth.refreshToken(new UserAuth.ReadyToSignInListener() {
            @Override
            public void userSignIn() {
                connectComManager();
            }

            @Override
            public void refreshTokenFailed(String message) {
                LogManager.d(TAG, "refresh token failed: " + message);
                Toast.makeText(getApplicationContext(), R.string.toast_google_login_failed, Toast.LENGTH_LONG).show();
                restart();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass has found its views: the listener may run inline on the main thread.
        if (!isFinishing()) {
            premiumManager.checkPremiumStatus(this, this, trialManager);
        }
    }

    /**
     * Makes the MQTTManager for the signed-in account and connects it off the main thread, over
     * TLS as its reconnect does, then hands over to the screen.
     */
    private void connectComManager() {
        final MyApplication application = (MyApplication) getApplication();
        final boolean isCamera = !appPrefs.getIsUser();
        final String deviceId = isCamera ? appPrefs.getCameraName() + "_" + appPrefs.getUUID() : "viewer_" + appPrefs.getUUID();
        final HashSet<String> sharedTo = new HashSet<>();
        String shareView = getSharedPreferences(getString(R.string.key_prefs), MODE_PRIVATE)
                .getString(getString(R.string.key_shareview), "");
        for (String user : shareView.split(":")) {
            if (!user.isEmpty()) sharedTo.add(user);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (application.comManager == null) {
                    MQTTManager manager = new MQTTManager(appPrefs.getUserID(), deviceId, isCamera,
                            (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE), appPrefs, getApplicationContext());
                    manager.connect(sharedTo, false);
                    application.comManager = manager;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !isDestroyed()) onSignInCompleted();
                    }
                });
            }
        }, "connect").start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(navigationView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    /**
     * Back to the router, which opens the screen of the current role; the next screen makes a new
     * connection for it.
     */
    public void restart() {
        MyApplication application = (MyApplication) getApplication();
        if (application.comManager != null) {
            application.comManager.disconnect();
            application.comManager = null;
        }
        startActivity(new Intent(this, OnBoardingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onShowPremiumUI() {
        showPremiumUI();
    }

    @Override
    public void onShowFreeUI() {
        showFreeUI();
    }

    @Override
    public void onShowEnableLicenseDialog(final LicenseStatus licenseStatus) {
        if (licenseStatus.numLicenses <= 0 || licenseStatus.deviceIds.isEmpty()) {
            return;
        }
        EnableLicenseDialog dialog = EnableLicenseDialog.newInstance(
                getString(R.string.enable_license_description, licenseStatus.numLicenses));
        dialog.setListener(new EnableLicenseDialog.EnableLicenseListener() {
            @Override
            public void onOk() {
                // Moves the account's first licence to this device.
                licenseStatus.deviceIds.set(0, appPrefs.getCameraName() + ":" + appPrefs.getUUID());
                premiumManager.writeUserLicense(licenseStatus);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }
}
