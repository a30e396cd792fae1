package com.mivelor.cam;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.mivelor.auth.OAuth2Helper;
import com.mivelor.auth.Oauth2Params;
import com.mivelor.auth.SharedPreferencesCredentialStore;

import org.robolectric.RuntimeEnvironment;

/** Test helper: leaves the phone signed in, as a finished sign-in does, in the given role. */
final class SignedIn {

    private SignedIn() {
    }

    static AppComponents as(String email, boolean isUser) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new OAuth2Helper(Oauth2Params.GOOGLE_TALK_DRIVE,
                new SharedPreferencesCredentialStore(PreferenceManager.getDefaultSharedPreferences(context)))
                .retrieveAndStoreAccessToken(new TokenResponse().setAccessToken("access").setRefreshToken("refresh")
                        .setExpiresInSeconds(3600L).setScope(Oauth2Params.GOOGLE_TALK_DRIVE.getScope()));
        AppPrefs appPrefs = new AppPrefs(context);
        appPrefs.setUserID(email);
        appPrefs.setIsUser(isUser);
        // The application made its components before the sign-in was stored: make them again.
        MyApplication.getInstance().appComponents = new AppComponents(context);
        return MyApplication.getInstance().appComponents;
    }
}
