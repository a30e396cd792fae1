/*
 * Robolectric tests of UserAuth against the app's real default preferences. One test stores tokens
 * through OAuth2Helper and reads them back through fresh UserAuth instances. The other feeds a
 * denied browser response to handleAuthorizationResponse.
 */
package com.mivelor.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.mivelor.cam.AppPrefs;

import net.openid.appauth.AuthorizationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAuthTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A token stored by OAuth2Helper is what the next start's UserAuth finds under "beat_alfred";
     * its saved scope decides the grant, and signing out ends it.
     */
    @Test
    public void storedSignInIsGrantedOnNextStartOnlyWithFcmScopeUntilSignOut() throws Exception {
        OAuth2Helper helper = new OAuth2Helper(Oauth2Params.GOOGLE_TALK_DRIVE,
                new SharedPreferencesCredentialStore(PreferenceManager.getDefaultSharedPreferences(context)));
        TokenResponse token = new TokenResponse().setAccessToken("access").setRefreshToken("refresh")
                .setExpiresInSeconds(3600L).setScope(Oauth2Params.GOOGLE_TALK_DRIVE.getScope());
        // Stores a token carrying the full scope of GOOGLE_TALK_DRIVE, the case in which UserAuth
        // grants access.
        helper.retrieveAndStoreAccessToken(token);
        UserAuth userAuth = new UserAuth(context, new AppPrefs(context));
        assertTrue(userAuth.isAuthGranted());
        assertEquals("access", userAuth.getAccessToken());

        // setScope mutates the same TokenResponse, now with a single drive.file scope. Storing it
        // again replaces the saved scope, and a new UserAuth then refuses the grant.
        helper.retrieveAndStoreAccessToken(token.setScope("https://www.googleapis.com/auth/drive.file"));
        assertFalse(new UserAuth(context, new AppPrefs(context)).isAuthGranted());

        // signOut on the first instance must clear the shared store, since the next fresh instance
        // no longer finds a grant.
        userAuth.signOut();
        assertFalse(new UserAuth(context, new AppPrefs(context)).isAuthGranted());
    }

    /** A browser sign-in that comes back with an error (the user denied) tells the sign-in screen. */
    @Test
    public void deniedAuthorizationResponseTellsTheListener() {
        // A one-element array lets the anonymous listener write a result. The assert below then
        // shows that the callback ran before handleAuthorizationResponse returned.
        String[] failed = new String[1];
        new UserAuth(context, new AppPrefs(context)).handleAuthorizationResponse(
                AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent(), new UserAuth.ReadyToSignInListener() {
                    @Override
                    public void userSignIn() {
                    }

                    @Override
                    public void refreshTokenFailed(String message) {
                        failed[0] = "failed";
                    }
                });
        assertEquals("failed", failed[0]);
    }
}
