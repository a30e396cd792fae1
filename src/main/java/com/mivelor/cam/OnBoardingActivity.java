/*
 * Decides whether to skip onboarding or show it, then runs sign-in. onCreate forwards straight to
 * HomeActivity (viewer) or CamView (camera) when auth is granted and a user ID is stored. It does
 * so immediately, or 30 seconds later on an auto-restart. Otherwise it shows a three-page pager
 * whose last page starts Google sign-in, and the result returns through onActivityResult keyed by
 * request code. UserAuth's listener then either opens the target screen or re-enables the sign-in
 * button on the last fragment. The shared gotSignInResponse flag stops onResume from re-enabling
 * that button once a sign-in result is being processed.
 */
package com.mivelor.cam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.mivelor.auth.UserAuth;
import com.mivelor.cam.dialog.MyProgressDialog;
import com.mivelor.cam.dialog.NeedPermissionDialog;
import com.mivelor.cam.fragment.OnBoardingFragment;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.util.DropboxClientFactory;
import com.mivelor.util.PermissionUtil;
import com.mivelor.util.SnackbarUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;

// 온보딩 액티비티, 권한설정, 구글 로그인
public class OnBoardingActivity extends AppCompatActivity {

    private static final String TAG = OnBoardingActivity.class.getSimpleName();
    /**
     * The two request codes differ by one, so each result in onActivityResult matches exactly one
     * of its branches.
     */
    private static final int RC_SIGN_IN = 16897 + 1;    // 구글 로그인이 완료되었을 때 사용할 requestCode.
    private static final int APP_AUTH_SIGN_IN = 16897 + 2; // App Auth 로그인이 완료되었을 때 사용할 requestCode.

    private AppPrefs appPrefs;
    private UserAuth userAuth;

    private MyPageAdapter pageAdapter;
    private OnBoardingFragment signInFragment;

    private ViewPager pager;

    private PremiumManager premiumManager;
    private Disposable disposable;

    private LinearLayout adHolder;

    private PageIndicator pageIndicator;

    /**
     * Set true just before a successful Google or AppAuth result is handed to UserAuth; while
     * false, every onResume re-enables the sign-in button.
     */
    private boolean gotSignInResponse;

    // What the older screens (GcmMessageHandler, ProShopView, SlideShow) read of the sign-in screen.
    // Nothing in this version opens a camera session or leaves an upgrade dialog pending.
    public static boolean upgradeDialogPending;
    public static CamSession camSession;
    public static DropboxAPI<AndroidAuthSession> dropboxSession;
    public static Drive driveService;

    /**
     * The Dropbox session is the client DropboxClientFactory holds (linked when it has one).
     */
    public static AndroidAuthSession createDropboxSession(String appTitle, SharedPreferences prefs) {
        // The session only has a linked client after DropboxClientFactory.init has run, which
        // onCreate does only for the Dropbox provider with a stored token; the appTitle and prefs
        // arguments are not read here.
        return new AndroidAuthSession(DropboxClientFactory.getClient());
    }

    public static Drive createDriveService(Context context) {
        // The cast requires the context's application to be MyApplication, otherwise it throws
        // ClassCastException.
        return ((MyApplication) context.getApplicationContext()).appComponents.userAuth.getGoogleDriveAPI();
    }

    /**
     * A camera session of the GCM path: the labels whose previews it takes, and the control it
     * passes to the camera screen, as FirebaseMessagingService does with a control push.
     */
    public static class CamSession {
        public List<String> previewLabels = new ArrayList<>();

        public void handleControl(String control) {
            // The control string is not inspected: any call posts MSG_SURVEILLANCE with
            // PREVIEW_MODE, and nothing happens while no camera listener is registered.
            CamView.CamViewListener camViewListener = MyApplication.getInstance().appComponents.camViewListener;
            if (camViewListener != null) {
                camViewListener.handleMessage(CamService.MSG_SURVEILLANCE, CamView.PREVIEW_MODE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched from the launcher into a task that already has other activities, this screen
        // finishes at once, so the icon resumes the running task instead of stacking a second
        // onboarding on top.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        appPrefs = ((MyApplication) getApplication()).appComponents.appPrefs;
        userAuth = ((MyApplication) getApplication()).appComponents.userAuth;
        premiumManager = ((MyApplication) getApplication()).appComponents.premiumManager;

        // Dropbox chosen without a stored token falls back to "Google Drive"; with a token the
        // factory is initialized now, so later Dropbox calls have a client.
        if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX) {
            if (appPrefs.getDropboxAccessToken() == null) {
                appPrefs.setCloudProvider("Google Drive");
            } else {
                DropboxClientFactory.init(appPrefs.getDropboxAccessToken());
            }
        }

        // Asynchronously prompts the user to install or update Google Play services when the
        // device needs it; onCreate does not wait for the outcome.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            LogManager.w("OnBoardingActivity", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Log and store
                        LogManager.d("OnBoardingActivity", "fcm token = " + token);
                        appPrefs.setFcmToken(token);
                    }
                });

        //권한없고 cam도 아니면 여기서 끊자.
        if (hasCameraPermissions() || appPrefs.getIsUser()) {
            // Reached only when camera and audio permissions are granted or the stored role is
            // viewer; without the restart extra the skip check runs at once.
            boolean isForced = getIntent().getBooleanExtra("EXTRA_AUTO_RESTART", false);
            if (!isForced) {
                String acctName = appPrefs.getUserID();
                if (userAuth.isAuthGranted() && !acctName.isEmpty()) {
                    // The role stored by startGoogleSignIn or startOauthFlow chooses the screen:
                    // viewer goes to HomeActivity, camera to CamView, the same rule as in
                    // onActivityResult.
                    Class target = appPrefs.getIsUser() ? HomeActivity.class : CamView.class;
                    Intent i = new Intent(OnBoardingActivity.this, target);
                    startActivity(i);
                    finish();
                }
            } else {
                // On an auto-restart the same check waits 30000 ms on the main looper, and the
                // onboarding pages are shown in the meantime.
                Handler handler = new Handler(getMainLooper());   //30초 후에는 돌이키지 못할 강을 건너게 된다.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String acctName = appPrefs.getUserID();
                        if (userAuth.isAuthGranted() && !acctName.isEmpty()) {
                            Class target = appPrefs.getIsUser() ? HomeActivity.class : CamView.class;
                            Intent i = new Intent(OnBoardingActivity.this, target);
                            startActivity(i);
                            finish();
                        }
                    }
                }, 30000);
            }
        }

        setContentView(R.layout.activity_onboarding);

        FloatingActionButton nextBtn = findViewById(R.id.button_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pages 0 and 1 advance the pager; on page 2, the last, the button starts Google
                // sign-in with the role already stored in preferences.
                if(pager.getCurrentItem() < 2) pager.setCurrentItem(pager.getCurrentItem()+1);
                else startGoogleSignIn(appPrefs.getIsUser());
            }
        });

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(OnBoardingFragment.newInstance(0));
        fragments.add(OnBoardingFragment.newInstance(1));
        fragments.add(OnBoardingFragment.newInstance(2));
        // Kept so onResume and the sign-in failure callbacks can re-enable the button on the last
        // page.
        signInFragment = (OnBoardingFragment) fragments.get(2);
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager = findViewById(R.id.slidepager);
        pager.setAdapter(pageAdapter);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);

        LogManager.d("OnBoardingActivity", "onCreate");
        //권한확인.
        PermissionUtil.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this);

    }

    /**
     * Both CAMERA and RECORD_AUDIO must be granted; either one missing gives false.
     */
    public boolean hasCameraPermissions() {
        return (
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onResume() {
        LogManager.d(TAG, "onResume");
        super.onResume();

        if(!gotSignInResponse) signInFragment.enableSignInButton();

        // The ad is built at most once: adHolder stays null until a non-review result places the
        // holder, so later resumes skip this block.
        if (!premiumManager.isPremiumStatus() && adHolder == null) {
            // The review-version flag is read on an io thread and handled on the main thread; an
            // error reaches the empty consumer below, so no ad is shown.
            disposable = Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                    try {
                        emitter.onSuccess(appPrefs.isReviewVersion());
                    } catch (Exception e) {
                        emitter.tryOnError(e);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean reviewVersion) throws Exception {
                            if (!reviewVersion) {
                                adHolder = findViewById(R.id.ad_holder);
                                if (adHolder != null) {
                                    adHolder.removeAllViews();
                                    final AdView adView = new AdView(OnBoardingActivity.this);
                                    adView.setAdUnitId(getString(R.string.ad_unit_id_banner));
                                    adView.setAdSize(appPrefs.getAdSize(getWindowManager()));
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    adView.loadAd(adRequest);
                                    // The listener adds the view on its first load only; the
                                    // getParent check stops a second addView when the banner loads
                                    // again.
                                    adView.setAdListener(new AdListener() {
                                        public void onAdLoaded() {
                                            if (adView.getParent() == null) {
                                                adHolder.addView(adView);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing cancels a pending review check, so its callback cannot touch views after the
        // pause; the next onResume starts it again while adHolder is still null.
        if (disposable != null) disposable.dispose();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that layout inflation in this activity passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The role is stored before the flow starts because onActivityResult reads it back to choose
     * the progress text and the target screen.
     */
    public void startOauthFlow(boolean isUser) {
        appPrefs.setIsUser(isUser);
        AuthorizationService authService = new AuthorizationService(OnBoardingActivity.this);
        AuthorizationRequest authRequest = userAuth.getAuthRequest(isUser);
        // The authorization page opens in a Custom Tab, and its result comes back under
        // APP_AUTH_SIGN_IN.
        Intent authIntent = authService.getAuthorizationRequestIntent(authRequest, authService.createCustomTabsIntentBuilder(authRequest.toUri()).build());
        startActivityForResult(authIntent, APP_AUTH_SIGN_IN);
        authService.dispose();
    }

    public void startGoogleSignIn(boolean isUser) {
        appPrefs.setIsUser(isUser);
        final GoogleApiClient googleApiClient = userAuth.getGoogleApiClient(isUser);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A failed or cancelled Google sign-in does nothing here, so gotSignInResponse stays false
        // and onResume re-enables the button.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result != null && result.isSuccess()) {
                final MyProgressDialog signInProgressDialog = MyProgressDialog.show
                        (this, null, appPrefs.getIsUser() ? getString(R.string.signing_in_as_viewwer) : getString(R.string.signing_in_as_cam), false);
                // Set before handleSignInResult so that a resume during the async sign-in leaves
                // the button alone while the progress dialog shows.
                gotSignInResponse = true;
                userAuth.handleSignInResult(result, new UserAuth.ReadyToSignInListener() {
                    @Override
                    public void userSignIn() {
                        // An exception from dismissing the dialog is ignored, so navigation to the
                        // target screen still happens.
                        try {
                            signInProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                        Class target = appPrefs.getIsUser() ? HomeActivity.class : CamView.class;
                        Intent i = new Intent(OnBoardingActivity.this, target);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void refreshTokenFailed(String message) {
                        signInProgressDialog.dismiss();
                        // After a failure the button is usable again, though gotSignInResponse
                        // stays true; the snackbar is anchored to the pager.
                        signInFragment.enableSignInButton();
                        SnackbarUtil.showSnackbar(pager, R.string.toast_google_login_failed, Snackbar.LENGTH_SHORT, 0, null, getApplicationContext());
                    }
                });
            }
        } else if (requestCode == APP_AUTH_SIGN_IN) {
            // Only RESULT_OK is handled; a cancelled AppAuth flow leaves the screen unchanged.
            if (resultCode == Activity.RESULT_OK) {
                final MyProgressDialog signInProgressDialog = MyProgressDialog.show
                        (this, null, appPrefs.getIsUser() ? getString(R.string.signing_in_as_viewwer) : getString(R.string.signing_in_as_cam), false);
                gotSignInResponse = true;
                userAuth.handleAuthorizationResponse(data, new UserAuth.ReadyToSignInListener() {
                    @Override
                    public void userSignIn() {
                        try {
                            // Dismisses only a dialog that is still showing.
                            if (signInProgressDialog.isShowing()) {
                                signInProgressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        Class target = appPrefs.getIsUser() ? HomeActivity.class : CamView.class;
                        Intent i = new Intent(OnBoardingActivity.this, target);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void refreshTokenFailed(String message) {
                        signInProgressDialog.dismiss();
                        signInFragment.enableSignInButton();
                        SnackbarUtil.showSnackbar(pager, R.string.toast_google_login_failed, Snackbar.LENGTH_SHORT, 0, null, getApplicationContext());
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runtime permission results are handled only from API 23, where runtime permissions
        // begin.
        if (Build.VERSION.SDK_INT >= 23) {
            switch (requestCode) {
                case PermissionUtil.REQUEST_STORAGE: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            appPrefs.setIsWriteExternalStorage(true);
                        } else {
                            appPrefs.setIsWriteExternalStorage(false);
                            // A rationale is offered only while the user can still be asked again;
                            // a storage denial without one records nothing beyond the false flag.
                            if (shouldShowRequestPermissionRationale(permissions[0])) {
                                PermissionUtil.showPermissionDialog(this, NeedPermissionDialog.Permission.REQUEST_STORAGE_PERMISSION, permissions);
                            }
                        }
                    }
                }
                break;
                case PermissionUtil.REQUEST_CAMERA: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(permissions[0])) {
                                PermissionUtil.showPermissionDialog(this, NeedPermissionDialog.Permission.REQUEST_CAMERA_PERMISSION, permissions);
                            } else {
                                // Denied with no rationale means the system will not ask again, so
                                // the denial is remembered in preferences.
                                appPrefs.setIsCameraPermissionDenied(true);
                            }
                        }
                    }
                }
                break;
                case PermissionUtil.REQUEST_AUDIO: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(permissions[0])) {
                                PermissionUtil.showPermissionDialog(this, NeedPermissionDialog.Permission.REQUEST_AUDIO_PERMISSION, permissions);
                            } else {
                                // An audio denial sets the same camera-denied flag as the camera
                                // case.
                                appPrefs.setIsCameraPermissionDenied(true);
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    // 구글플레이 플레이를 사용할 수 없는 경우를 걸러냄.
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Besides SUCCESS, the statuses needing an update or failing the license check also count
        // as available; any other status gives false.
        return status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || status == ConnectionResult.LICENSE_CHECK_FAILED;
    }


    /**
     * Serves a fixed list of fragments by position; with the three pages built in onCreate,
     * positions run 0 to 2.
     */
    private class MyPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
