/*
 * Lists and deletes recordings kept in a cloud folder, using Dropbox or Google Drive depending on
 * the cloud provider preference. getCloudRecordings runs readCloudRecordings on an IO thread for
 * either event or log recordings. It then stores the result in a cache keyed "Event" or "Log" and
 * pushes the whole cache to the shared BehaviorSubject. The delete methods follow the same
 * provider choice, and deleteAll works from the cached lists unless it can drop a whole Dropbox
 * folder, so it acts on the last completed read. Drive folder references found during a read stay
 * in fields across reads.
 */
package com.mivelor.cloud;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.FileList;
import com.mivelor.auth.UserAuth;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.model.CloudRecording;
import com.mivelor.util.DropboxClientFactory;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class CloudRecordingManager {
    private static final String TAG = CloudRecordingManager.class.getSimpleName();

    private UserAuth userAuth;

    /**
     * Replaced on every getCloudRecordings call, so only the latest observable is held.
     */
    private Observable<ArrayList<CloudRecording>> getRecordingsObservable;
    private com.google.api.services.drive.model.File appFolder;
    private com.google.api.services.drive.model.File eventFolder;
    private com.google.api.services.drive.model.File logFolder;
    /**
     * Receives the full cache map after each read, so subscribers get both lists even when only
     * one was refreshed.
     */
    private BehaviorSubject<HashMap<String, ArrayList<CloudRecording>>> cloudSubject;
    /**
     * Starts with an empty list under both keys, so lookups by either key find a list before the
     * first read completes.
     */
    private HashMap<String, ArrayList<CloudRecording>> cloudRecordingCache;
    private AppPrefs appPrefs;
    /**
     * True only when Dropbox is the chosen provider and a client exists; recomputed on each read
     * and used by deleteOne and deleteAll to pick the provider.
     */
    private boolean isDropboxLinked;


    public CloudRecordingManager(BehaviorSubject<HashMap<String, ArrayList<CloudRecording>>> cloudSubject,
                                 AppPrefs appPrefs, UserAuth userAuth) {
        this.cloudSubject = cloudSubject;
        this.appPrefs = appPrefs;
        this.userAuth = userAuth;
        cloudRecordingCache = new HashMap<>();
        cloudRecordingCache.put("Event", new ArrayList<CloudRecording>());
        cloudRecordingCache.put("Log", new ArrayList<CloudRecording>());

        // The client is initialised from the stored token before the linked check, which then
        // depends on whether a client came out of that initialisation.
        DropboxClientFactory.init(appPrefs.getDropboxAccessToken());
        isDropboxLinked = appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX && DropboxClientFactory.getClient() != null;
    }

    /**
     * Returns the subscription so the caller can dispose it; the result is handled on the IO
     * thread that ran the read, since no observeOn is applied.
     */
    public Disposable getCloudRecordings(final boolean isEvent) {
        getRecordingsObservable = Observable.fromCallable(new Callable<ArrayList<CloudRecording>>() {
            @Override
            public ArrayList<CloudRecording> call() throws Exception {
                return readCloudRecordings(isEvent);
            }
        });

        return getRecordingsObservable
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<ArrayList<CloudRecording>>() {
                    @Override
                    public void accept(ArrayList<CloudRecording> cloudRecordings) throws Exception {
                        if (cloudRecordings.size() >= 0) {
                            // Only the list for the requested kind is replaced, and the other
                            // keeps its previous contents.
                            if (isEvent) {
                                cloudRecordingCache.put("Event", cloudRecordings);
                            } else {
                                cloudRecordingCache.put("Log", cloudRecordings);
                            }
                            cloudSubject.onNext(cloudRecordingCache);
                        }
                    }
                });
    }

    /**
     * Returns an empty list when neither provider is usable; Dropbox and Drive I/O failures are
     * logged, and the recordings gathered up to that point are returned.
     */
    private ArrayList<CloudRecording> readCloudRecordings(boolean isEvent) {
        ArrayList<CloudRecording> cloudRecordings = new ArrayList<>();
        LogManager.d(TAG, "cloud provider..." + appPrefs.getCloudProvider());
        // Re-evaluated here so that a provider change since construction applies to this read and
        // to later deletes.
        isDropboxLinked = appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX && DropboxClientFactory.getClient() != null;

        if (isDropboxLinked) {
            try {
                // Event recordings are listed from /event/ and log recordings from /log/.
                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder(isEvent ? "/event/" : "/log/");
                boolean hasMore;

                // Each pass adds the entries that setContent accepts, then follows the cursor with
                // listFolderContinue until getHasMore is false.
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        CloudRecording cloudRecording = new CloudRecording(isEvent);

                        if (cloudRecording.setContent((FileMetadata) metadata)) {
                            cloudRecordings.add(cloudRecording);
                        }
                    }

                    hasMore = result.getHasMore();

                    if (hasMore) {
                        result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());
                        continue;
                    }

                    break;
                }
            } catch (DbxException e) {
                LogManager.e(TAG, "get motion events failed...", e);
            }

        } else if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.GOOGLE_DRIVE && userAuth.getGoogleDriveAPI() != null) {
            try {
                // First looks for the app folder among non-trashed items in the Drive root,
                // matching both title and folder MIME type.
                Drive.Files.List request = userAuth.getGoogleDriveAPI().files().list().setQ("'root' in parents and trashed=false");

                do {
                    FileList files = request.execute();

                    for (com.google.api.services.drive.model.File file : files.getItems()) {
                        if (file.getTitle().compareTo("WardenCam") == 0 &&
                                file.getMimeType().compareTo("application/vnd.google-apps.folder") == 0) {
                            appFolder = file;
                            break;
                        }

                    }

                    // Paging stops once the folder is found or the next page token is null or
                    // empty.
                    request.setPageToken(files.getNextPageToken());
                } while (appFolder == null && request.getPageToken() != null && request.getPageToken().length() > 0);

                if (appFolder != null) {
                    // Each child of the app folder is fetched in full to read its title: "event"
                    // and "log" become the folders listed below, and "notification" starts
                    // background trimming.
                    ChildList folders = userAuth.getGoogleDriveAPI().children().list(appFolder.getId()).setQ("trashed=false").execute();

                    for (ChildReference item : folders.getItems()) {
                        com.google.api.services.drive.model.File file = userAuth.getGoogleDriveAPI().files().get(item.getId()).execute();
                        if (file.getTitle().compareTo("event") == 0) {
                            eventFolder = file;
                            continue;

                        } else if (file.getTitle().compareTo("log") == 0) {
                            logFolder = file;
                            continue;

                        } else if (file.getTitle().compareTo("notification") == 0) {
                            final Drive.Children.List notificationImageRequest =  userAuth.getGoogleDriveAPI().children()
                                    .list(file.getId())
                                    .setQ("trashed=false");
                            // Up to 1000 children come back in one request, and the thread deletes
                            // from index 500 onward, sleeping 250 ms after each delete, so 800
                            // images lose 300 entries over about 75 seconds of sleeps.
                            notificationImageRequest.setMaxResults(1000);

                            // trim notification images in the background, keeping the first 500
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Failures in this thread are swallowed, so a failed
                                        // delete moves on to the next index and a failed listing
                                        // deletes nothing.
                                        ChildList items = notificationImageRequest.execute();
                                        for (int i = 500, size = items.getItems().size(); i < size; i++) {
                                            try {
                                                userAuth.getGoogleDriveAPI().files().delete(items.getItems().get(i).getId()).execute();
                                                Thread.sleep(250);
                                            } catch (IOException e) {
                                                //ignore
                                            } catch (InterruptedException e) {
                                                //ignore
                                            }
                                        }

                                    } catch (IOException e) {
                                        //ignore
                                    }
                                }
                            })).start();
                        }


                    }

                    // Only the folder matching the requested kind is listed, with the same
                    // page-token loop; if that folder was never found the returned list stays
                    // empty.
                    if (isEvent && eventFolder != null) {
                        request = userAuth.getGoogleDriveAPI().files().list().setQ("'" + eventFolder.getId() + "' in parents and trashed=false");

                        do {
                            FileList files = request.execute();

                            for (com.google.api.services.drive.model.File file : files.getItems()) {
                                CloudRecording cloudRecording = new CloudRecording(isEvent);

                                // setContent decides whether a Drive file becomes a recording, and
                                // rejected files are skipped.
                                if (cloudRecording.setContent(file)) {
                                    cloudRecordings.add(cloudRecording);
                                }
                            }

                            request.setPageToken(files.getNextPageToken());
                        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                    } else if (!isEvent && logFolder != null) {
                        request = userAuth.getGoogleDriveAPI().files().list().setQ("'" + logFolder.getId() + "' in parents and trashed=false");

                        do {
                            FileList files = request.execute();

                            for (com.google.api.services.drive.model.File file : files.getItems()) {
                                CloudRecording cloudRecording = new CloudRecording(isEvent);

                                if (cloudRecording.setContent(file)) {
                                    cloudRecordings.add(cloudRecording);
                                }
                            }

                            request.setPageToken(files.getNextPageToken());
                        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                    }

                }


            } catch (IOException e) {
                LogManager.e(TAG, "google driver: readEvents error!", e);
            }

        }

        return cloudRecordings;

    }

    /**
     * Dropbox deletes by the recording's videoUrl and Drive by the id of its Drive file; API
     * failures propagate to the caller, so true means no exception occurred.
     */
    public boolean deleteOne(final CloudRecording cloudRecording) throws Exception {
        if (isDropboxLinked) {
            DropboxClientFactory.getClient().files().delete(cloudRecording.videoUrl);

        } else {
            userAuth.getGoogleDriveAPI().files().delete(cloudRecording.gdFile.getId()).execute();
        }

        return true;
    }

    /**
     * With no camera filter on Dropbox, the whole folder is removed; otherwise each cached
     * recording of that kind is deleted one at a time, limited to a case-insensitive cameraName
     * match when a name is given.
     */
    public boolean deleteAll(boolean isEvent, final String cameraName) throws Exception {
        if (cameraName == null && isDropboxLinked) {
            // The folder is recreated right after deletion, so the path that readCloudRecordings
            // lists exists again.
            DropboxClientFactory.getClient().files().delete(isEvent ? "/event" : "/log");
            DropboxClientFactory.getClient().files().createFolder(isEvent ? "/event" : "/log");

        } else {
            for (CloudRecording cloudRecording : cloudRecordingCache.get(isEvent ? "Event" : "Log")) {
                if (cameraName != null) {
                    if (!cloudRecording.cameraName.equalsIgnoreCase(cameraName)) {
                        continue;
                    }
                }

                deleteOne(cloudRecording);
            }
        }

        return true;
    }

    /**
     * Clears events first and then logs, and an exception during the events pass stops before any
     * logs are touched.
     */
    public boolean deleteAll() throws Exception {
        deleteAll(true, null);
        deleteAll(false, null);

        return true;
    }


}
