/*
 * Activity that lists camera recordings stored on Dropbox or Google Drive and plays the selected
 * one. It downloads the recording to a local file and hands that path to GiraffePlayer. onCreate
 * gathers the shared app components and the premium flag, then setLayout builds the views, player
 * and adapter. onResume asks the manager for fresh data and subscribes to
 * appComponents.cloudSubject, whose map of recordings is filtered into the list shown by
 * displayCloudVideos. Downloads, deletes and link creation run as Singles on the io scheduler and
 * report back on the main thread, and compositeDisposable holds every subscription so that onPause
 * can cancel them all. The isEventSession flag is shared state: it picks the "Event" or "Log" list
 * and is passed to both refresh and delete-all.
 */
package com.mivelor.cam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mivelor.auth.UserAuth;
import com.mivelor.cam.adapter.CloudViewAdapter;
import com.mivelor.cam.dialog.DeleteAllFilesDialog;
import com.mivelor.cloud.CloudRecordingManager;
import com.mivelor.model.CloudRecording;
import com.mivelor.util.DropboxClientFactory;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class CloudView extends AppCompatActivity {

    public static final String TAG = CloudView.class.getSimpleName();

    /**
     * True selects event recordings (the "Event" map key) and false selects log recordings
     * ("Log"). Only the portrait tab buttons change it, but the onResume mapping reads it on the
     * computation thread and deleteAll reads it on the io thread.
     */
    private boolean isEventSession = true;

    private static final int LAYOUT = R.layout.activity_cloud_view;
    /**
     * Also passed to the adapter, so the adapter's subscriptions share the same lifetime. onPause
     * calls clear() rather than dispose(), which keeps the container usable when onResume adds new
     * subscriptions.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Null in landscape, which is why every use is guarded by a null check.
     */
    private LinearLayout sourceSelectionLayout;
    /**
     * Replaced on every setLayout call; the previous instance is stopped and hidden first.
     */
    private GiraffePlayer player;
    private CloudViewAdapter adapter;
    private ActionBar actionBar;
    private boolean isPremiumUser;
    /**
     * Set by the first back press and reset by a delayed runnable 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private AppPrefs appPrefs;
    private UserAuth userAuth;
    private CloudRecordingManager cloudRecordingManager;
    private AppComponents appComponents;
    private AdView adView;

    private ProgressBar mProgressBar;
    private ProgressBar topProgressBar;

    /**
     * Null means recordings from every camera are shown; otherwise only recordings whose
     * cameraName equals this value, ignoring case, are kept.
     */
    private String cameraNameFilter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filter is only assigned when the extra exists, so without it the field stays null
        // and nothing is filtered.
        if (getIntent().hasExtra("EXTRA_CAMERA_ID")){
            this.cameraNameFilter = getIntent().getStringExtra("EXTRA_CAMERA_ID");
        }

        // Fallback only for this activity; onResume and delete-all read the same components.
        appComponents = ((MyApplication)getApplication()).appComponents;
        if (appComponents == null) {
            appComponents = new AppComponents(getApplicationContext());
        }
        appPrefs = appComponents.appPrefs;
        userAuth = appComponents.userAuth;
        cloudRecordingManager = appComponents.cloudRecordingManager;

        // Only the presence of this extra counts, not its value; without it the premium manager
        // decides. A premium user gets no banner in setLayout.
        if (getIntent().hasExtra(getString(R.string.key_video_view))) {
            isPremiumUser = true;
        } else {
            isPremiumUser = appComponents.premiumManager.isPremiumStatus();
        }

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.cloud_view);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Later rebuilds come from onConfigurationChanged with the new orientation.
        setLayout(getResources().getConfiguration().orientation);
    }

    /**
     * Inflates a fresh content view, so every view reference is looked up again. The adapter is
     * created only once and reused, so its data and current selection survive rotation while the
     * RecyclerView itself is new.
     */
    private void setLayout(int orientation) {
        setContentView(LAYOUT);
        if (player != null) {
            player.stop();
            player.hide(true);
        }

        player = new GiraffePlayer(this);

        player.onComplete(new Runnable() {
            @Override
            public void run() {
                // Plays the next recording automatically when one finishes; when selectNext
                // returns null the player simply stays stopped.
                CloudRecording nextSelected = adapter.selectNext();
                if (nextSelected != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    playVideo(nextSelected);
                }
            }
        }).onInfo(new GiraffePlayer.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                // Code 103 shows the source selector. Code 102 starts the current selection if the
                // player has no title yet, since a title is set only by playVideo; otherwise it
                // hides the selector.
                switch (what) {
                    case 103:
                        if (sourceSelectionLayout != null) {
                            sourceSelectionLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 102:
                        if (player.getTitle() == null) {
                            playVideo(adapter.getCurrentSelected());
                        } else if (sourceSelectionLayout != null) {
                            sourceSelectionLayout.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }).onError(new GiraffePlayer.OnErrorListener() {
            @Override
            public void onError(int what, int extra) {
            }
        });

        // Portrait shows the action bar and wires the tab buttons. Landscape hides the action bar
        // and nulls sourceSelectionLayout so that the callbacks skip it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            actionBar.show();
            sourceSelectionLayout = findViewById(R.id.select_source);
            topProgressBar = findViewById(R.id.topProgressBar);

            final Button motionEventButton = findViewById(R.id.motion_event_button);
            final View motionEventUnderline = findViewById(R.id.motion_event_button_underline);
            final Button recordingButton = findViewById(R.id.recording_button);
            final View recordingButtonUnderline = findViewById(R.id.recording_button_underline);

            motionEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts only when switching tabs. refreshCloudFiles shows the spinner and
                    // requests new data, and the list itself is updated later through the
                    // cloudSubject subscription made in onResume.
                    if (!isEventSession) {
                        isEventSession = true;
                        motionEventButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                        motionEventUnderline.setVisibility(View.VISIBLE);

                        recordingButton.setTextColor(getResources().getColor(R.color.light_grey));
                        recordingButtonUnderline.setVisibility(View.GONE);

                        // Refresh the main cloud recording cache
                        refreshCloudFiles();
                    }
                }
            });

            recordingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEventSession) {
                        isEventSession = false;
                        motionEventButton.setTextColor(getResources().getColor(R.color.light_grey));
                        motionEventUnderline.setVisibility(View.GONE);

                        recordingButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                        recordingButtonUnderline.setVisibility(View.VISIBLE);

                        // Refresh the main cloud recording cache
                        refreshCloudFiles();
                    }
                }
            });

            // The layout was just inflated again, so the tab styling is restored from
            // isEventSession to survive rotation.
            if (isEventSession) {
                motionEventButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                motionEventUnderline.setVisibility(View.VISIBLE);
                recordingButton.setTextColor(getResources().getColor(R.color.light_grey));
                recordingButtonUnderline.setVisibility(View.GONE);
            } else {
                motionEventButton.setTextColor(getResources().getColor(R.color.light_grey));
                motionEventUnderline.setVisibility(View.GONE);
                recordingButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                recordingButtonUnderline.setVisibility(View.VISIBLE);

            }
        } else {
            actionBar.hide();
            sourceSelectionLayout = null;
        }

        // The banner is shown only to non-premium users whose ad-free period has expired. Any
        // earlier AdView is destroyed because setLayout runs again on every rotation.
        if (!isPremiumUser && appPrefs.isAdFreeExpired()) {
            final LinearLayout adHolder = findViewById(R.id.ad_holder);
            if (adView != null) adView.destroy();
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_unit_id_banner));
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                adView.setAdSize(appPrefs.getAdSize(getWindowManager()));
            } else {
                adView.setAdSize(AdSize.SMART_BANNER);
            }
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is attached to the holder on its first load only; later reloads
                    // find a parent and skip addView.
                    if (adView.getParent() == null) {
                        adHolder.addView(adView);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            LinearLayout adHolder = findViewById(R.id.ad_holder);
            adHolder.setVisibility(View.GONE);
        }

        if (player.isPlaying() && sourceSelectionLayout != null) {
            sourceSelectionLayout.setVisibility(View.GONE);
        }

        mProgressBar = findViewById(R.id.playerProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recordingRecyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.text_almost_white)
                .size(1)
                .build());

        // A fresh RecyclerView and decoration are created on each call, so dividers do not
        // accumulate, but the adapter is created only when none exists yet.
        if (adapter == null) {
            adapter = new CloudViewAdapter(this, compositeDisposable, new CloudViewAdapter.ClickEventListener() {
                @Override
                public void onClickPreview(CloudRecording cloudRecording) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    playVideo(cloudRecording);
                }
            });
        }

        recyclerView.setAdapter(adapter);

        // Resumes the current selection after each rebuild; playVideo does nothing beyond stopping
        // the player when the selection is null.
        playVideo(adapter.getCurrentSelected());
    }

    /**
     * Stops the current playback first. With a non-null recording it sets the title to the
     * recording's date-time, downloads the file on the io scheduler and plays the returned local
     * path on the main thread. A failed download hides the spinner and shows the "no video" toast.
     */
    public void playVideo(final CloudRecording recording) {
        player.stop();
        if (adapter != null && recording != null) {
            player.setTitle(recording.getRecordingDateTime());

            compositeDisposable.add(Single.create(new SingleOnSubscribe<String>() {
                @Override
                public void subscribe(final SingleEmitter<String> emitter) throws Exception {
                    try {
                        emitter.onSuccess(downloadVideo(recording));
                    } catch (Exception e) {
                        emitter.tryOnError(e);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String url) throws Exception {
                            if (url != null) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                if (sourceSelectionLayout != null) {
                                    sourceSelectionLayout.setVisibility(View.GONE);
                                }
                                player.play(url);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            mProgressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(CloudView.this, getString(R.string.toast_no_video_available), Toast.LENGTH_LONG).show();
                        }
                    }));
        }
    }

    /**
     * Every download goes to the same single file named "cloud", kept either in the app's files
     * directory or on external storage depending on the preference, so each new playback
     * overwrites the previous one. Dropbox recordings are fetched by using videoUrl as the path,
     * while Drive recordings are fetched by gdFile's id.
     */
    private String downloadVideo(CloudRecording recording) throws Exception {
        File file;
        if (!appPrefs.getIsWriteExternalStorage()) {
            file = new File(getFilesDir(), "cloud");
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "WardenCam/cloud");
        }

        if (!recording.isFromGoogleDrive) {
            // start() sends the request before the local file is touched, so a failing Dropbox
            // request throws before the existing file is removed.
            DbxDownloader<FileMetadata> dbxDownloader = DropboxClientFactory.getClient()
                    .files()
                    .downloadBuilder(recording.videoUrl)
                    .start();

            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            // try-with-resources closes the stream, the output file and the downloader even when
            // the copy throws, so the download's connection is released.
            try (DbxDownloader<FileMetadata> downloader = dbxDownloader;
                 FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = dbxDownloader.getInputStream()) {
                // Copies in 5120-byte chunks until read returns -1. A zero-length read writes
                // nothing, and the loop keeps going.
                byte[] buffer = new byte[5 * 1024];
                int bufferLength = 0;

                while (bufferLength >= 0) {
                    bufferLength = inputStream.read(buffer);
                    if (bufferLength > 0) {
                        outputStream.write(buffer, 0, bufferLength);
                    }
                }
            }
        } else {
            if (recording.videoUrl != null && recording.videoUrl.length() > 0) {
                if (file.exists()) {
                    file.delete();
                } else {
                    file.createNewFile();
                }
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // The Drive client streams the media straight into the open file; there is no
                    // manual copy loop here.
                    userAuth.getGoogleDriveAPI()
                            .files()
                            .get(recording.gdFile.getId())
                            .executeMediaAndDownloadTo(outputStream);
                }
            }
        }
        return file.getAbsolutePath();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape or portrait leaves the current layout untouched.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayout(Configuration.ORIENTATION_LANDSCAPE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayout(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cloud_view_menu, menu);
        MenuItem reverseOrderMenuItem = menu.findItem(R.id.reverse_order);
        // The checkbox mirrors the stored preference, which the reverse_order branch below both
        // toggles and saves.
        reverseOrderMenuItem.setChecked(appPrefs.getIsCloudViewOrderReversed());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu action is ignored until the adapter exists, and the superclass handler is
        // called in all cases.
        if (adapter != null) {
            if (item.getItemId() == R.id.delete) {
                // Deletes the current selection on the io scheduler; the Boolean result is not
                // checked. When removeCurrent returns true the data set is cleared and the screen
                // closes.
                topProgressBar.setVisibility(View.VISIBLE);
                compositeDisposable.add(Single.create(new SingleOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                        try {
                            emitter.onSuccess(cloudRecordingManager.deleteOne(adapter.getCurrentSelected()));
                        } catch (Exception e) {
                            emitter.tryOnError(e);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) throws Exception {
                                topProgressBar.setVisibility(View.GONE);
                                if (adapter.removeCurrent()) {
                                    adapter.clearDataSet();
                                    finish();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        }));
            } else if (item.getItemId() == R.id.delteall) {
                // subscribe() starts deleteAll at once with the current tab and camera filter. The
                // dialog receives the Disposable so it can cancel the work, and
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Disposable disposable = Single.create(new SingleOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                        try {
                            emitter.onSuccess(appComponents
                                    .cloudRecordingManager.deleteAll(isEventSession, cameraNameFilter));
                        } catch (Exception e) {
                            emitter.tryOnError(e);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) throws Exception {
                                adapter.clearDataSet();
                                topProgressBar.setVisibility(View.GONE);
                                finish();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
                compositeDisposable.add(disposable);
                DeleteAllFilesDialog deleteAllFilesDialog = DeleteAllFilesDialog.newInstance();
                deleteAllFilesDialog.setDisposable(disposable);
                ft.add(deleteAllFilesDialog, null);
                ft.commitAllowingStateLoss();
            } else if (item.getItemId() == R.id.action_share) {
                try {
                    // A null selection or a missing gdFile ends up in the NullPointerException
                    // catch below, and nothing is shared.
                    final CloudRecording selected = adapter.getCurrentSelected();

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "WardenCam");
                    if (!selected.isFromGoogleDrive) {
                        // The link is a network request: made on the io scheduler, shared on the
                        // main thread (cancelled with the screen's other requests in onPause).
                        compositeDisposable.add(Single.create(new SingleOnSubscribe<String>() {
                            @Override
                            public void subscribe(final SingleEmitter<String> emitter) throws Exception {
                                try {
                                    SharedLinkMetadata sharedLinkMetadata = DropboxClientFactory.getClient().sharing().createSharedLinkWithSettings(selected.videoUrl);
                                    emitter.onSuccess(sharedLinkMetadata.getUrl());
                                } catch (Exception e) {
                                    emitter.tryOnError(e);
                                }
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String url) throws Exception {
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                                        startActivity(Intent.createChooser(shareIntent, ""));
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();
                                    }
                                }));
                    } else {
                        // The Drive link comes straight from the file metadata, so this branch
                        // needs no background request.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, selected.gdFile.getAlternateLink());
                        startActivity(Intent.createChooser(shareIntent, ""));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (item.getItemId() == android.R.id.home) {
                // Home button in Actionbar is pushed
                adapter.clearDataSet();
                finish();
            } else if (item.getItemId() == R.id.reverse_order) {
                // Reverse the order of the videos
                boolean isReverseOrder = !appPrefs.getIsCloudViewOrderReversed();
                item.setChecked(isReverseOrder);
                appPrefs.setIsCloudViewOrderReversed(isReverseOrder);

                // Refresh the main cloud recording cache
                refreshCloudCache();
            } else if (item.getItemId() == R.id.refresh) {

                // Refresh the main cloud recording cache
                refreshCloudFiles();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Refresh the main cloud recording cache
        refreshCloudCache();

        // Once the cloud has been refreshed the result is published over an RxJava subject;
        //      filter it down to what is being displayed
        compositeDisposable.add(appComponents.cloudSubject
                .subscribeOn(Schedulers.computation())
                .map(new Function<HashMap<String, ArrayList<CloudRecording>>, ArrayList<CloudRecording>>() {
                    @Override
                    public ArrayList<CloudRecording> apply(HashMap<String, ArrayList<CloudRecording>> cloudHashMap) throws Exception {

                        ArrayList<CloudRecording> list = new ArrayList<>();
                        // Event recordings for the event session, log recordings otherwise
                        for (CloudRecording cloud : cloudHashMap.get(isEventSession ? "Event" : "Log")) {
                            // Skip recordings that belong to a camera other than the filtered one
                            if (CloudView.this.cameraNameFilter != null &&
                                    cloud.cameraName.compareToIgnoreCase(CloudView.this.cameraNameFilter) != 0) {
                                continue;
                            }
                            // dbEntry -> dropbox
                            if (cloud.dbEntry != null) {
                                // If the order is reversed, add it to the front of the list
                                if (appPrefs.getIsCloudViewOrderReversed()) {
                                    list.add(0, cloud);
                                } else {
                                    list.add(cloud);
                                }
                            } else if (cloud.gdFile != null) {
                                if (appPrefs.getIsCloudViewOrderReversed()) {
                                    list.add(0, cloud);
                                } else {
                                    list.add(cloud);
                                }
                            }
                        }
                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<CloudRecording>>() {
                    @Override
                    public void accept(ArrayList<CloudRecording> list) throws Exception {
                        displayCloudVideos(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending downloads, deletes, share-link requests and the cloudSubject
        // subscription, so no callback touches the views while the activity is paused.
        compositeDisposable.clear();
        if (player != null) player.stop();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are already cleared in onPause; only the ad view needs releasing here.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * The manager's Disposable is kept so that onPause can cancel the refresh. The results do not
     * come back through this call but through cloudSubject.
     */
    private void refreshCloudCache() {
        compositeDisposable.add(cloudRecordingManager.getCloudRecordings(isEventSession));
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms clears the adapter and closes the screen; a first press
        // only shows a toast and arms the flag.
        if (doubleBackToExitPressedOnce) {
            adapter.clearDataSet();
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.toast_click_back_again),
                Toast.LENGTH_SHORT).show();

        // The Handler is created on the main thread, so the reset runs there and matches the
        // thread that reads the flag.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Shows the player spinner before refreshing; displayCloudVideos hides it again when the new
     * list arrives.
     */
    private void refreshCloudFiles() {
        mProgressBar.setVisibility(View.VISIBLE);
        refreshCloudCache();
    }

    /**
     * Replaces the adapter's data and hides the spinner. An empty list shows the "no video" toast;
     * otherwise player.show is called with 5000.
     */
    private void displayCloudVideos(ArrayList<CloudRecording> list) {
        adapter.setDataSet(list);

        mProgressBar.setVisibility(View.INVISIBLE);
        if (list.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_video_available), Toast.LENGTH_LONG).show();
        } else {
            player.show(5000);
        }
    }
}
