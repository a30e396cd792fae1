package com.mivelor.util;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.mivelor.cam.BuildConfig;

import okhttp3.OkHttpClient;

/**
 * Holds the Dropbox client of the linked account.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * @param accessToken the stored token; null (not linked) leaves no client
     */
    public static void init(String accessToken) {
        if (accessToken == null) {
            sDbxClient = null;
            return;
        }
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(BuildConfig.APP_NAME)
                .withHttpRequestor(new OkHttp3Requestor(new OkHttpClient()))
                .build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    /**
     * Null until init got a token.
     */
    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
