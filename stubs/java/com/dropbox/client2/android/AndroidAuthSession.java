// Stand-in for the old Dropbox Android SDK v1 (com.dropbox.client2, never published to Maven Central):
// AndroidAuthSession. Working: a session is the served v2 SDK's client (DropboxClientFactory's), linked
// when there is one.
package com.dropbox.client2.android;

import com.dropbox.core.v2.DbxClientV2;

public class AndroidAuthSession {

    private final DbxClientV2 client;

    /** client is null when the user has not linked Dropbox. */
    public AndroidAuthSession(DbxClientV2 client) {
        this.client = client;
    }

    public boolean isLinked() {
        return client != null;
    }

    public DbxClientV2 getClient() {
        return client;
    }
}
