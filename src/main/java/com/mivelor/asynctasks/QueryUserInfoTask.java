/*
 * Looks up the owner of an OAuth access token at Google's userinfo endpoint on a background thread
 * and passes the e-mail to onPostExecute on the main thread. Every failure comes back as null: a
 * non-200 status, an I/O or JSON error, or a reply without an e-mail. The AppPrefs user id and the
 * listener are therefore touched only after a successful lookup.
 */
package com.mivelor.asynctasks;

import android.os.AsyncTask;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the signed-in Google account's e-mail with the access token and stores it as the user id.
 * On success the listener saves the credential, then signs in, on the main thread; on failure
 * neither is called.
 */
public class QueryUserInfoTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "QueryUserInfoTask";

    private static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v3/userinfo";

    private final String accessToken;

    private final SignInListener listener;

    private final AppPrefs appPrefs;

    public interface SignInListener {
        void userSignIn();
        void saveUserCredential();
    }

    public QueryUserInfoTask(String accessToken, SignInListener listener, AppPrefs appPrefs) {
        this.accessToken = accessToken;
        this.listener = listener;
        this.appPrefs = appPrefs;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(USER_INFO_URL).openConnection();
            // The token is sent as a Bearer Authorization header. No body is written, so the
            // request is a plain GET.
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogManager.e(TAG, "user info failed: HTTP " + code);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
            }
            // optString gives "" when the field is absent, so a profile without an e-mail becomes
            // null on the next line, like any other failure.
            String email = new JSONObject(body.toString("UTF-8")).optString("email");
            return email.isEmpty() ? null : email;
        } catch (Exception e) {
            LogManager.e(TAG, "user info failed", e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String email) {
        if (email == null) return;
        LogManager.d(TAG, "signed in as " + email);
        // The user id is written before the callbacks. apply() updates the in-memory value at
        // once, so listener code that calls getUserID already sees the new e-mail.
        appPrefs.setUserID(email);
        listener.saveUserCredential();
        listener.userSignIn();
    }
}
