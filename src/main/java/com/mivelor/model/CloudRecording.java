/*
 * Describes one recorded clip stored on Google Drive or Dropbox, filled by the setContent overload
 * for its source. Both overloads cut a clip name from the file's title or display path, split it
 * at the first space into a timestamp and a camera name, and parse the timestamp with
 * yyyy_MM_dd_HH_mm_ss. Any failure returns false, so date is set only on success, and the three
 * formatting getters depend on it.
 */
package com.mivelor.model;

import com.dropbox.core.v2.files.FileMetadata;
import com.google.api.services.drive.model.File;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CloudRecording implements  Serializable {
    public static final String LOG_KEY = "Log";
    public static final String EVENT_KEY = "Event";

    public String videoUrl, thumbnailUrl, cameraName, clipName;
    public boolean isFromGoogleDrive;
    public boolean isEventSession;
    public Date date;
    public long size;
    public File gdFile;
    public FileMetadata dbEntry;

    public CloudRecording(boolean isEventSession) {
        this.isEventSession = isEventSession;
    }

    /**
     * The source flag, file and both links are set before the try, so they stay filled even when
     * this returns false.
     */
    public boolean setContent(File gdFile) {
        this.isFromGoogleDrive = true;
        this.gdFile = gdFile;
        this.videoUrl = gdFile.getDownloadUrl();
        this.thumbnailUrl = gdFile.getThumbnailLink();
        try {
            size = gdFile.getFileSize();
            String dt = "";
            // Event clips take the text after the first "_" up to the first "."; other clips start
            // after the last "/". A missing "_" or "/" starts at index 0, while a missing "."
            // makes substring throw and the method return false.
            if (isEventSession) {
                clipName = new String(gdFile.getTitle().substring(gdFile.getTitle().indexOf("_")+1, gdFile.getTitle().indexOf(".")));
            } else {
                clipName = new String(gdFile.getTitle().substring(gdFile.getTitle().lastIndexOf("/")+1, gdFile.getTitle().indexOf(".")));
            }
            // For a clip name "T Front Door", cameraName becomes "Front Door" and dt becomes "T".
            // With no space dt stays "", so parse throws and false is returned.
            if (clipName.contains(" ")) {
                cameraName = clipName.substring(clipName.indexOf(" ") + 1);
                dt = clipName.substring(0, clipName.indexOf(" "));
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            date = dateFormat.parse(dt);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean setContent(FileMetadata dbEntry) {
        this.isFromGoogleDrive = false;
        this.dbEntry = dbEntry;
        // The lower-cased path serves as the video reference, and the display path as the
        // thumbnail reference and the source of the clip's (and camera's) name.
        this.videoUrl = dbEntry.getPathLower();
        this.thumbnailUrl = dbEntry.getPathDisplay();
        try {
            size = dbEntry.getSize();
            String dt = "";
            // Same naming rules as the Drive overload, applied to the display path.
            if (isEventSession) {
                clipName = new String(dbEntry.getPathDisplay().substring(dbEntry.getPathDisplay().indexOf("_")+1, dbEntry.getPathDisplay().indexOf(".")));
            } else {
                clipName = new String(dbEntry.getPathDisplay().substring(dbEntry.getPathDisplay().lastIndexOf("/")+1, dbEntry.getPathDisplay().indexOf(".")));
            }

            if (clipName.contains(" ")) {
                cameraName = clipName.substring(clipName.indexOf(" ") + 1);
                dt = clipName.substring(0, clipName.indexOf(" "));
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            date = dateFormat.parse(dt);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Formats in the device locale; date is null unless setContent returned true.
     */
    public String getRecordingDateTime() {
        return DateFormat.getDateTimeInstance(DateFormat.LONG,
                DateFormat.LONG, Locale.getDefault()).format(date);
    }

    public String getRecordingDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }

    public String getRecordingTime() {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
