// Stand-in for the old Dropbox Android SDK v1 (com.dropbox.client2, never published to Maven Central):
// ProgressListener, the type of getFile's last argument. The app passes null.
package com.dropbox.client2;

public interface ProgressListener {
}
