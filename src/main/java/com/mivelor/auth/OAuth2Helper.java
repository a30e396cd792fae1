package com.mivelor.auth;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Turns Google tokens into a stored Credential. The app keeps a single account, stored under the
 * user id "beat_alfred"; a refreshed token is stored again by the credential itself.
 */
@SuppressWarnings("deprecation")
public class OAuth2Helper {

    private static final String USER_ID = "beat_alfred";

    private final Oauth2Params oauth2Params;

    private final SharedPreferencesCredentialStore credentialStore;

    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();

    private final JsonFactory jsonFactory = new GsonFactory();

    public OAuth2Helper(Oauth2Params oauth2Params, SharedPreferencesCredentialStore credentialStore) {
        this.oauth2Params = oauth2Params;
        this.credentialStore = credentialStore;
    }

    /**
     * @return the stored credential of userId, or null when none is stored.
     */
    public Credential getSavedCredential(String userId) throws IOException {
        Credential credential = newCredential(userId);
        return credentialStore.load(userId, credential) ? credential : null;
    }

    /**
     * Stores a token obtained elsewhere, with the scope it carries.
     */
    public Credential retrieveAndStoreAccessToken(TokenResponse tokenResponse) throws IOException {
        return storeCredential(tokenResponse, tokenResponse.getScope());
    }

    /**
     * Exchanges a Google Sign-In server auth code at the token endpoint and stores the token with
     * the scope of these parameters. Blocks on the network.
     */
    public Credential retrieveAndStoreAccessToken(String serverAuthCode) throws IOException {
        TokenResponse tokenResponse = new GoogleAuthorizationCodeTokenRequest(transport, jsonFactory,
                oauth2Params.getTokenServerUrl(), oauth2Params.getClientId(),
                oauth2Params.getClientSecret(), serverAuthCode, "").execute();
        return storeCredential(tokenResponse, oauth2Params.getScope());
    }

    public void clearCredentials() throws IOException {
        credentialStore.delete(USER_ID, null);
    }

    private Credential storeCredential(TokenResponse tokenResponse, String scope) throws IOException {
        Credential credential = newCredential(USER_ID).setFromTokenResponse(tokenResponse);
        credentialStore.store(USER_ID, credential);
        credentialStore.storeScope(scope);
        return credential;
    }

    private Credential newCredential(String userId) {
        return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setTransport(transport)
                .setJsonFactory(jsonFactory)
                .setTokenServerEncodedUrl(oauth2Params.getTokenServerUrl())
                .setClientAuthentication(new ClientParametersAuthentication(
                        oauth2Params.getClientId(), oauth2Params.getClientSecret()))
                .addRefreshListener(new CredentialStoreRefreshListener(userId, credentialStore))
                .build();
    }
}
