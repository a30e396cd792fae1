/*
 * Manages Google account authorization through two token holders: an AppAuth AuthState persisted
 * through AppPrefs, and a google-api-client Credential that OAuth2Helper saves in default shared
 * preferences. Sign-in takes one of two paths: getAuthRequest followed by
 * handleAuthorizationResponse, or getGoogleApiClient followed by handleSignInResult. Both paths
 * exchange a code for tokens, build Drive and optionally Gmail clients from the credential, and
 * report to a ReadyToSignInListener. refreshToken uses the persisted AuthState first and falls
 * back to the Credential. The fields forcePrompt, authState and credential are shared state read
 * by isAuthGranted and getAccessToken, and they change in callbacks after the public methods have
 * returned.
 */
package com.mivelor.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.gmail.Gmail;
import com.mivelor.asynctasks.QueryUserInfoTask;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

@SuppressWarnings("WeakerAccess")
public class UserAuth {

    public static final String TAG = "UserAuth";

    /**
     * isWithinScope treats a grant as valid only when the granted scope string contains this
     * value, checked as a substring.
     */
    public static final String FCM_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";

    /**
     * Required in the granted scopes only when email alerts are enabled and the account is not a
     * user account.
     */
    public static final String GMAIL_SEND = "https://www.googleapis.com/auth/gmail.send";

    /**
     * Set to true whenever a token refresh fails and to false after any successful exchange. While
     * it is true, isAuthGranted returns false whatever tokens are held.
     */
    public boolean forcePrompt = false;

    private boolean waitingForAuthentication;

    private Context context;

    private AppPrefs appPrefs;

    /**
     * Backed by the default shared preferences. isWithinScope reads the saved scope string from
     * it.
     */
    private SharedPreferencesCredentialStore credentialStore;

    /**
     * Starts with the GOOGLE_TALK_DRIVE parameters. handleSignInResult replaces it with a
     * GOOGLE_TALK_EMAIL_DRIVE helper when email alerts are on, and the replacement stays for every
     * later store or load.
     */
    private OAuth2Helper oAuth2Helper;

    /**
     * Null when nothing was saved or loading failed. fetchGoogleDriveAPI and fetchGmailService try
     * loading it again in that case.
     */
    private Credential credential;

    private Drive googleDriveAPI;

    /**
     * Built only while email alerts are enabled, by refreshToken, saveCredential or
     * handleSignInResult. Until then getGmailService returns null.
     */
    private Gmail gmailService;

    private GoogleApiClient googleApiClient;

    /**
     * Null until refreshToken restores it or handleAuthorizationResponse creates it. When it is
     * non-null it takes priority over credential in isAuthGranted and getAccessToken.
     */
    private AuthState authState;

    /**
     * Set by refreshToken(listener) and handleSignInResult. The boolean refreshToken overload
     * notifies whichever listener was stored last.
     */
    private ReadyToSignInListener readyToSignInListener;

    /**
     * Loads the credential saved under "beat_alfred". An IOException only logs and leaves
     * credential null, so construction never fails on storage errors.
     */
    public UserAuth(Context context, AppPrefs appPrefs) {
        this.context = context;
        this.appPrefs = appPrefs;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        credentialStore = new SharedPreferencesCredentialStore(sharedPreferences);
        oAuth2Helper = new OAuth2Helper(Oauth2Params.GOOGLE_TALK_DRIVE, credentialStore);
        try {
            credential = oAuth2Helper.getSavedCredential("beat_alfred");
        } catch (IOException e) {
            LogManager.e(TAG, "load credential failed: ", e);
            credential = null;
        }
    }

    public Drive getGoogleDriveAPI() {
        // Lazy cache: if fetchGoogleDriveAPI returns null, the next call tries again.
        if (googleDriveAPI == null) googleDriveAPI = fetchGoogleDriveAPI();
        return googleDriveAPI;
    }

    public Gmail getGmailService() {
        return gmailService;
    }

    /**
     * Passes isSignin true so the stored listener gets the outcome.
     */
    public void refreshToken(ReadyToSignInListener listener) {
        readyToSignInListener = listener;
        refreshToken(true);
    }

    /**
     * Asynchronous: the call returns before the refresh completes. With isSignin false the refresh
     * runs silently and only updates fields. When there is neither a persisted AuthState nor a
     * credential, nothing happens and no listener is called.
     */
    public void refreshToken(final boolean isSignin){
        authState = appPrefs.restoreAuthState();
        if(authState != null) {
            LogManager.d(TAG, String.format("refreshToken now"));
            // A new service is created for each request and disposed in its callback once the
            // response arrives.
            AuthorizationService authorizationService = new AuthorizationService(context);
            authorizationService.performTokenRequest(authState.createTokenRefreshRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                            authorizationService.dispose();
                            if (ex != null) {
                                LogManager.e(TAG, "Token Exchange failed", ex);
                                // Once set, isAuthGranted reports false until a later exchange
                                // succeeds and clears it.
                                forcePrompt = true;
                                if (readyToSignInListener != null && isSignin) readyToSignInListener.refreshTokenFailed(ex.errorDescription);
                            } else {
                                LogManager.d(TAG, "Token Exchange done");
                                forcePrompt = false;
                                // When there is no exception but also no response, forcePrompt is
                                // still cleared, yet nothing is stored and the listener is not
                                // called.
                                if (tokenResponse != null) {
                                    // The merged state is persisted and then copied into
                                    // credential, so the Drive and Gmail clients pick up the new
                                    // access token.
                                    authState.update(tokenResponse, ex);
                                    appPrefs.persistAuthState(authState);
                                    LogManager.d(TAG, "Token Response received");
                                    saveCredential(tokenResponse);
                                    if(readyToSignInListener != null && isSignin) readyToSignInListener.userSignIn();
                                }
                            }
                        }
                    });
        } else if (credential != null){
            // Credential.refreshToken makes a blocking network call, so it runs on the io
            // scheduler and the result is observed on the main thread.
            Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    credential.refreshToken();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            LogManager.d(TAG, "Token Exchange done");
                            forcePrompt = false;
                            googleDriveAPI = fetchGoogleDriveAPI();
                            if(appPrefs.getIsEmailAlert()) gmailService = fetchGmailService();

                            LogManager.d(TAG, "readyToSignInListener should sign in now");
                            if (readyToSignInListener != null && isSignin) readyToSignInListener.userSignIn();

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LogManager.e(TAG, "Token Exchange failed");
                            forcePrompt = true;
                            // The throwable carries no message to the listener here, so the
                            // listener receives an empty string.
                            if (readyToSignInListener != null && isSignin) readyToSignInListener.refreshTokenFailed("");
                        }
                    });
        }
    }

    /**
     * Converts an AppAuth token response into a google-api-client TokenResponse and stores it. The
     * scope is taken from authState, so authState must already be set. Example: an expiration time
     * of now plus 3,600,000 ms becomes 3600 seconds.
     */
    private void saveCredential(TokenResponse tokenResponse) {
        com.google.api.client.auth.oauth2.TokenResponse googleToken = new com.google.api.client.auth
                .oauth2.TokenResponse();
        // AppAuth gives the expiry as an epoch time in milliseconds, the credential takes seconds from now.
        googleToken.setExpiresInSeconds(tokenResponse.accessTokenExpirationTime == null ? null
                : (tokenResponse.accessTokenExpirationTime - System.currentTimeMillis()) / 1000);
        googleToken.setTokenType(tokenResponse.tokenType);
        googleToken.setScope(authState.getScope());
        googleToken.setRefreshToken(tokenResponse.refreshToken);
        googleToken.setAccessToken(tokenResponse.accessToken);
        try {
            // On IOException the previous credential and clients stay as they were.
            credential = oAuth2Helper.retrieveAndStoreAccessToken(googleToken);
            googleDriveAPI = fetchGoogleDriveAPI();
            if(appPrefs.getIsEmailAlert()) gmailService = fetchGmailService();
        } catch (IOException e) {
            LogManager.e(TAG, "save credential failed: ", e);
        }
    }

    /**
     * Returns a new Drive client on each call, or null when no saved credential can be loaded.
     */
    private Drive fetchGoogleDriveAPI() {
        if (credential == null) {
            try {
                credential = oAuth2Helper.getSavedCredential("beat_alfred");
            } catch (IOException e) {
                LogManager.e(TAG, "load credential failed: ", e);
                credential = null;
            }
        }
        if (credential != null) {
            return new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setApplicationName("WardenCam").build();
        } else
            return null;
    }

    /**
     * Same loading fallback as fetchGoogleDriveAPI, but builds a Gmail client.
     */
    private Gmail fetchGmailService() {
        if (credential == null) {
            try {
                credential = oAuth2Helper.getSavedCredential("beat_alfred");
            } catch (IOException e) {
                LogManager.e(TAG, "load credential failed: ", e);
                credential = null;
            }
        }
        if (credential != null) {
            return new Gmail.Builder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setApplicationName("WardenCam").build();
        } else
            return null;
    }

    /**
     * Checks forcePrompt first, then authState when present, otherwise credential. Example:
     * authState is null, the credential has a refresh token, the saved scope contains FCM_SCOPE
     * and email alerts are off, so the result is true.
     */
    public boolean isAuthGranted() {
        if(forcePrompt){
            return false;
        }
        if (authState == null) {
            return credential != null && credential.getRefreshToken() != null &&
                    isWithinScope(appPrefs.getIsUser());
        } else {
            return authState.isAuthorized() && isWithinScope(appPrefs.getIsUser());
        }
    }

    /**
     * Checks the granted oauth scopes of the saved credential, or of the auth state when there is no credential.
     *
     * @return true if the granted scopes contain the FCM scope, and also the Gmail send scope
     *         when email alerts are enabled and {@code isUser} is false.
     */
    public boolean isWithinScope(boolean isUser) {
        // The credential branch wins even when authState is also set. With neither set, the method
        // returns true. Example: isUser is false, email alerts are on and the saved scope holds
        // only FCM_SCOPE, so the result is false.
        if (credential != null) {
            String savedScope = credentialStore.getScope();
            if (!savedScope.contains(FCM_SCOPE)){
                return false;
            }
            if(!isUser && appPrefs.getIsEmailAlert() && !savedScope.contains(GMAIL_SEND)){
                return false;
            }
        } else if (authState != null) {
            if (!authState.getScope().contains(FCM_SCOPE)){
                return false;
            }
            if(!isUser && appPrefs.getIsEmailAlert() && !authState.getScope().contains(GMAIL_SEND)){
                return false;
            }
        }
        return true;
    }

    /**
     * Requests one space-separated scope string holding both the Drive file and Gmail send scopes
     * when email alerts are on and isUser is false, otherwise only the Drive file scope. The
     * server auth code requested here is what handleSignInResult exchanges. The connection
     * callbacks do nothing, and each call replaces the stored client.
     */
    public GoogleApiClient getGoogleApiClient(boolean isUser) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(appPrefs.getIsEmailAlert() && !isUser ?
                        "https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/gmail.send" : "https://www.googleapis.com/auth/drive.file"))
                .requestProfile()
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .build();
        return googleApiClient;
    }

    public AuthorizationRequest getAuthRequest(boolean isUser) {
        // The choice is written to the static Constants.OAUTH2PARAMS before its scope is read, so
        // the choice outlives this call.
        if(appPrefs.getIsEmailAlert() && !isUser) {
            Constants.OAUTH2PARAMS = Oauth2Params.GOOGLE_TALK_EMAIL_DRIVE;
        } else {
            Constants.OAUTH2PARAMS = Oauth2Params.GOOGLE_TALK_DRIVE;
        }
        AuthorizationServiceConfiguration serviceConfig =
                new AuthorizationServiceConfiguration(
                        Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
                        Uri.parse("https://www.googleapis.com/oauth2/v4/token"),
                        Uri.parse("http://www.appsite.example"));
        // The authorization result comes back to this custom-scheme URI as an intent, which is
        // then passed to handleAuthorizationResponse.
        Uri redirectUri = Uri.parse("com.mivelor.cam:/oauth2callback");
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                serviceConfig,
                "YOUR_APP_CLIENT_ID.apps.googleusercontent.com",
                "code",
                redirectUri
        );
        authRequestBuilder.setScopes(Constants.OAUTH2PARAMS.getScope());
        Map<String, String> params = new HashMap<>();
        // Offline access asks Google for a refresh token, which the refreshToken path needs later.
        params.put("access_type", "offline");
        params.put("approval_prompt", "force");
        authRequestBuilder.setAdditionalParameters(params);
        return authRequestBuilder.build();
    }

    /**
     * Replaces authState with a state built from the intent, even when the intent carries only an
     * error. With no response, the listener gets the error description, or null when no error is
     * attached. The listener is not stored in the field, so later calls to refreshToken(boolean)
     * do not notify it.
     */
    public void handleAuthorizationResponse(Intent intent, ReadyToSignInListener listener) {
        final AuthorizationResponse auth_response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        authState = new AuthState(auth_response, ex);

        if (auth_response != null) {
            LogManager.d(TAG, "Handled Authorization Response");
            AuthorizationService authorizationService = new AuthorizationService(context);
            authorizationService.performTokenRequest(
                    auth_response.createTokenExchangeRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse tokenResponse,
                                                            AuthorizationException ex) {
                            authorizationService.dispose();
                            if (ex != null) {
                                LogManager.e(TAG, "Token Exchange failed", ex);
                                if (listener != null) listener.refreshTokenFailed(ex.errorDescription);
                            } else {
                                if(tokenResponse != null) {
                                    if (!waitingForAuthentication) {
                                        waitingForAuthentication = true;
                                    }
                                    forcePrompt = false;
                                    if (authState != null) {
                                        authState.update(tokenResponse, ex);
                                        appPrefs.persistAuthState(authState);
                                        // The user info task decides when to call back. Its
                                        // saveUserCredential callback copies the tokens into
                                        // credential, and its userSignIn callback forwards to the
                                        // listener.
                                        new QueryUserInfoTask(tokenResponse.accessToken,
                                                new QueryUserInfoTask.SignInListener() {
                                                    @Override
                                                    public void userSignIn() {
                                                        if (listener != null)
                                                            listener.userSignIn();
                                                    }
                                                    @Override
                                                    public void saveUserCredential() {
                                                        saveCredential(tokenResponse);
                                                    }
                                                }, appPrefs)
                                                .execute();
                                    }
                                }
                            }
                        }
                    });
        } else if (listener != null) {
            listener.refreshTokenFailed(ex != null ? ex.errorDescription : null);
        }
    }

    /**
     * Exchanges the Google Sign-In server auth code on the io scheduler. Any exception thrown in
     * the action, including a failed exchange, reaches the error consumer.
     */
    public void handleSignInResult(final GoogleSignInResult result, ReadyToSignInListener listener) {
        readyToSignInListener = listener;
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                if(appPrefs.getIsEmailAlert()) oAuth2Helper = new OAuth2Helper(Oauth2Params.GOOGLE_TALK_EMAIL_DRIVE, credentialStore);
                credential = oAuth2Helper.retrieveAndStoreAccessToken(result.getSignInAccount().getServerAuthCode());
                // Clearing the persisted AuthState makes the next refreshToken take the credential
                // branch.
                appPrefs.clearAuthState();
                // The Drive client is built only when Google Drive is the selected cloud provider.
                if(appPrefs.getCloudProvider() == AppPrefs.CloudOption.GOOGLE_DRIVE) googleDriveAPI = fetchGoogleDriveAPI();
                if(appPrefs.getIsEmailAlert()) gmailService = fetchGmailService();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on the main thread after the exchange. saveUserCredential is left
                        // empty because the credential was already stored in the action.
                        forcePrompt = false;
                        new QueryUserInfoTask(credential.getAccessToken(),
                                new QueryUserInfoTask.SignInListener() {
                                    @Override
                                    public void userSignIn() {
                                        if (readyToSignInListener != null)
                                            readyToSignInListener.userSignIn();
                                    }
                                    @Override
                                    public void saveUserCredential() {
                                    }
                                }, appPrefs)
                                .execute();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LogManager.e(TAG, "Code exchange failed", throwable);
                        if (readyToSignInListener != null) readyToSignInListener.refreshTokenFailed(throwable.getMessage());
                    }
                });
    }

    /**
     * @return an OAuth 2.0 access token.
     */
    public String getAccessToken() {
        // When authState is set, its token is returned in preference to the credential's token.
        if(authState != null) return authState.getAccessToken();
        return credential.getAccessToken();
    }

    public void signOut() {
        try {
            oAuth2Helper.clearCredentials();
            // Reached only if clearing succeeds. The user ID and the AuthState are cleared in
            // either case.
            credential = null;
        } catch (IOException e) {
            // sign out continues even if stored credentials could not be cleared
        }
        // The user ID and the persisted and in-memory AuthState are reset even if clearing the
        // credentials failed. forcePrompt is left unchanged.
        appPrefs.setUserID("");
        appPrefs.clearAuthState();
        authState = null;
    }

    /**
     * userSignIn reports a completed sign-in. refreshTokenFailed receives an error text that may
     * be null or empty.
     */
    public interface ReadyToSignInListener {
        void userSignIn();
        void refreshTokenFailed(String message);
    }

}
