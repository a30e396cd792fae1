package com.mivelor.auth;

/**
 * Google OAuth 2.0 settings: the scopes each sign-in asks for, and the server client used to
 * exchange and refresh tokens.
 */
public enum Oauth2Params {

    GOOGLE_TALK_DRIVE("https://www.googleapis.com/auth/firebase.messaging"
            + " https://www.googleapis.com/auth/drive.file email"),
    GOOGLE_TALK_EMAIL_DRIVE("https://www.googleapis.com/auth/firebase.messaging"
            + " https://www.googleapis.com/auth/drive.file email"
            + " https://www.googleapis.com/auth/gmail.send");

    private final String scope;

    Oauth2Params(String scope) {
        this.scope = scope;
    }

    /**
     * @return the space-separated scopes.
     */
    public String getScope() {
        return scope;
    }

    public String getClientId() {
        return "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    }

    public String getClientSecret() {
        return "YOUR_SERVER_CLIENT_SECRET";
    }

    public String getTokenServerUrl() {
        return "https://www.googleapis.com/oauth2/v4/token";
    }
}
