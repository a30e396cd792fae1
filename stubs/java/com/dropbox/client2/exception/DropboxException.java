// Stand-in for the old Dropbox Android SDK v1 (com.dropbox.client2, never published to Maven Central):
// DropboxException. Working: it wraps the served v2 SDK's DbxException.
package com.dropbox.client2.exception;

import com.dropbox.core.DbxException;

public class DropboxException extends Exception {

    public DropboxException(DbxException cause) {
        super(cause.getMessage(), cause);
    }
}
