/*
 * Builds a Firebase Cloud Messaging v1 send request and posts it over HTTP off the main thread.
 * sendMessage assembles the JSON on an AsyncTask worker. For Android targets the non-empty fields
 * go into a high-priority data block, and for iOS the title and body go into a notification block.
 * postToFCM then sends that JSON with a bearer token from the shared UserAuth. The reply body is
 * logged back on the main thread.
 */
package com.mivelor.fcm;

import android.os.AsyncTask;
import android.util.Log;

import com.mivelor.auth.UserAuth;
import com.mivelor.cam.LogManager;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageSender {

    private static final String TAG = FirebaseMessageSender.class.getSimpleName();

    private static final String FCM_MESSAGE_URL_NEW = "https://fcm.googleapis.com/v1/projects/YOUR_PROJECT_ID/messages:send";

    /**
     * One client is reused for every request this sender makes.
     */
    private OkHttpClient mClient = new OkHttpClient();

    private static FirebaseMessageSender instance;

    private UserAuth userAuth;

    private FirebaseMessageSender(UserAuth userAuth) {
        this.userAuth = userAuth;
    }

    /**
     * Returns an instance of FirebaseMessageSender
     *
     * @return FirebaseMessageSender
     */

    public static FirebaseMessageSender getInstance(UserAuth userAuth) {

        // The UserAuth of the first call is kept; arguments passed on later calls are ignored once
        // the instance exists.
        if (instance == null) instance = new FirebaseMessageSender(userAuth);
        return instance;

    }

    /**
     * Sends an FCM message to input receiver's registration key
     *
     * @param regId
     */

    public void sendMessage(final List<String> regId, final String title, final String message, final String file, final String image, final String control, final boolean isIos) {

        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                try {

                    JSONObject jPayload = new JSONObject();
                    JSONObject jRequest = new JSONObject();
                    JSONObject jdata = new JSONObject();


                    // Only the first token in regId is addressed, so the list must hold at least
                    // one entry. Every text argument must also be non-null, because each one is
                    // tested with isEmpty.
                    jPayload.put("token", regId.get(0));

                    // Android devices get a data-only message whose keys match the fields the
                    // receiving service reads, so the app handles the message itself. Empty
                    // strings are left out rather than sent as empty values.
                    if (!isIos) {

                        if (!title.isEmpty()) {
                            jdata.put("title", title);
                        }

                        if (!message.isEmpty()) {
                            jdata.put("message", message);
                        }

                        if (!file.isEmpty()) {
                            jdata.put("file", file);
                        }

                        if (!image.isEmpty()) {
                            jdata.put("image", image);
                        }

                        if (!control.isEmpty()){
                            jdata.put("control", control);
                        }

                        jPayload.put("data", jdata);

                        JSONObject android = new JSONObject();
                        android.put("priority", "high");

                        jPayload.put("android", android);

                        jRequest.put("message", jPayload);

                    } else {

                        // iOS devices get a notification block with title and body. The file,
                        // image and control arguments are not sent on this path.
                        if (!title.isEmpty()) {
                            jdata.put("title", title);
                        }

                        if (!message.isEmpty()) {
                            jdata.put("body", message);
                        }

                        jPayload.put("notification", jdata);

                        jRequest.put("message", jPayload);

                    }


                    // Create the HTTP POST request
                    String fcmResponse = postToFCM(jRequest.toString());
                    Log.d(TAG, "Result: " + fcmResponse);
                    return fcmResponse;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only after an IOException or JSONException, so onPostExecute logs
                // nothing.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    LogManager.d(TAG, result);
                }
            }
        };
        asyncTask.execute();
    }

    private String postToFCM(String bodyString) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                bodyString);

        // Creating URL request
        Request request = new Request.Builder()
                .url(FCM_MESSAGE_URL_NEW).post(body)
                .addHeader("Authorization", "Bearer "+ userAuth.getAccessToken())
                .build();

        Response response = mClient.newCall(request).execute();

        // The body text is returned for any HTTP status, so an FCM error reply is logged the same
        // way as a success reply.
        return response.body().string();
    }
}
