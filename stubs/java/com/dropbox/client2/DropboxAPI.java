// Stand-in for the old Dropbox Android SDK v1 (com.dropbox.client2, never published to Maven Central):
// DropboxAPI. Working: it hands its calls on to the served v2 SDK (DbxClientV2) of its session.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.IOException;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** Downloads the file at path (the revision rev, or the latest when rev is null) into out. */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener)
            throws DropboxException, IOException {
        try {
            DbxUserFilesRequests files = session.getClient().files();
            (rev == null ? files.download(path) : files.download(path, rev)).download(out);
        } catch (DbxException e) {
            throw new DropboxException(e);
        }
    }
}
