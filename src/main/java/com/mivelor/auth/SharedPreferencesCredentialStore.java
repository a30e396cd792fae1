/*
 * Implements the Google client CredentialStore over one SharedPreferences file. Each user id owns
 * three keys, built by appending a suffix to the id, while the granted scope sits under one key
 * that all ids share. load fills a Credential the caller passes in, store writes that credential's
 * current fields, and delete clears the id's keys together with the scope.
 */
package com.mivelor.auth;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;

/**
 * Keeps the OAuth 2.0 tokens of a user id, and the scope they were granted for, in
 * SharedPreferences.
 */
@SuppressWarnings("deprecation")
public class SharedPreferencesCredentialStore implements CredentialStore {

    /**
     * Keys are the user id plus a suffix, for example beat_alfred_access_token for the fixed id
     * used by OAuth2Helper.
     */
    private static final String ACCESS_TOKEN = "_access_token";
    private static final String REFRESH_TOKEN = "_refresh_token";
    private static final String EXPIRES_AT = "_expires_at";
    private static final String SCOPE = "oauth2_scope";

    private final SharedPreferences prefs;

    public SharedPreferencesCredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * @return the space-separated scope saved with the last stored token, or "" when none is.
     */
    public String getScope() {
        return prefs.getString(SCOPE, "");
    }

    void storeScope(String scope) {
        prefs.edit().putString(SCOPE, scope).apply();
    }

    @Override
    public boolean load(String userId, Credential credential) {
        String accessToken = prefs.getString(userId + ACCESS_TOKEN, null);
        String refreshToken = prefs.getString(userId + REFRESH_TOKEN, null);
        // load returns false only when both tokens are missing. If just one is stored, the other
        // is set to null and load still succeeds.
        if (accessToken == null && refreshToken == null) return false;
        credential.setAccessToken(accessToken);
        credential.setRefreshToken(refreshToken);
        // The contains check is needed because getLong's default of 0 would otherwise be set as an
        // expiration time.
        if (prefs.contains(userId + EXPIRES_AT)) {
            credential.setExpirationTimeMilliseconds(prefs.getLong(userId + EXPIRES_AT, 0));
        }
        return true;
    }

    @Override
    public void store(String userId, Credential credential) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString(userId + ACCESS_TOKEN, credential.getAccessToken())
                .putString(userId + REFRESH_TOKEN, credential.getRefreshToken());
        Long expiresAt = credential.getExpirationTimeMilliseconds();
        // A credential without an expiry removes any old value, so a later load does not restore a
        // stale time.
        if (expiresAt != null) {
            editor.putLong(userId + EXPIRES_AT, expiresAt);
        } else {
            editor.remove(userId + EXPIRES_AT);
        }
        editor.apply();
    }

    @Override
    public void delete(String userId, Credential credential) {
        // The credential argument is not used. The scope is removed as well, and that key is
        // shared by every user id.
        prefs.edit()
                .remove(userId + ACCESS_TOKEN)
                .remove(userId + REFRESH_TOKEN)
                .remove(userId + EXPIRES_AT)
                .remove(SCOPE)
                .apply();
    }
}
