/*
 * Shows the home list of cameras: it starts from preview images cached in AppPrefs, then merges
 * live snapshots and cloud motion events into one shared list of CameraProperties that
 * CameraSnapshotAdapter renders. The view is built once in onCreateView and kept for reuse.
 * Subscriptions to the application's snapshot and cloud streams are made in onResume and disposed
 * in onPause. Card clicks open the viewer, settings, cloud or motion-detection flows, but most of
 * them require the camera to be present in the host activity's camera map. A native ad is loaded
 * only while shouldShowAds is true, and premium or free state changes toggle it through
 * showPremiumUI and showFreeUI.
 */
package com.mivelor.cam.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.CloudView;
import com.mivelor.cam.HomeActivity;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.cam.UserView;
import com.mivelor.cam.adapter.CameraSnapshotAdapter;
import com.mivelor.cam.common.WebActivity;
import com.mivelor.manager.ComManager;
import com.mivelor.model.CameraPreviewCache;
import com.mivelor.model.CameraProperties;
import com.mivelor.model.CameraSnapshot;
import com.mivelor.model.CloudRecording;
import com.mivelor.preference.CameraPreference;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.util.SnackbarUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class HomeFragment extends Fragment{
    /**
     * Request code that routes the CameraPreference result back into onActivityResult.
     */
    public final static int CAMERA_SETTINGS_REQUEST = 1232;
    private final static int LAYOUT = R.layout.fragment_home_viewer;
    private static final String TAG = HomeFragment.class.getName();
    public static final String EXTRA_CAMERA_ID = "EXTRA_CAMERA_ID";

    /**
     * Kept across onCreateView calls so the inflated hierarchy, list and adapter survive the view
     * being recreated.
     */
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Stays null when the host is not a HomeActivity, yet every click handler and the snapshot
     * merge dereference it.
     */
    private HomeActivity homeActivity;
    private CardView addCamera;
    /**
     * Single list backing the adapter; the snapshot and cloud merges both mutate it in place on
     * the main thread, and it is also handed to UserView.
     */
    private ArrayList<CameraProperties> cameraPropertiesArrayList;
    /**
     * Recreated on every onResume and disposed on onPause, so stream subscriptions exist only
     * while the fragment is resumed.
     */
    private CompositeDisposable disposable;
    /**
     * Last cloud map received; a non-null value means a previous resume already got cloud data,
     * which enables the refresh request in onResume.
     */
    private HashMap<String, ArrayList<CloudRecording>> cloudCache;
    private CameraSnapshotAdapter snapshotAdapter;
    private AppPrefs appPrefs;

    private NativeAd nativeAd;
    private boolean shouldShowAds;
    private PremiumManager premiumManager;
    /**
     * Set in onDestroy so showFreeUI does not start an ad load for a dead fragment.
     */
    private boolean isDestroyed;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host only when it is a HomeActivity, so homeActivity stays null under any
        // other host.
        if (context instanceof HomeActivity) homeActivity = (HomeActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // These are fetched again on every call, even when the cached rootView is returned
        // unchanged.
        appPrefs = MyApplication.getInstance().appComponents.appPrefs;
        premiumManager = MyApplication.getInstance().appComponents.premiumManager;
        if (rootView == null) {
            rootView = inflater.inflate(LAYOUT, container,false);

            addCamera = rootView.findViewById(R.id.CardView_addCamera);

            cameraPropertiesArrayList = new ArrayList<>();
            // Seeds the list from cached previews so cards appear before any live snapshot
            // arrives; fromCache marks them as not yet confirmed online.
            for (CameraPreviewCache cameraPreviewCache : appPrefs.getPreviewImages()) {
                CameraProperties cameraProperties = new CameraProperties();
                cameraProperties.id = cameraPreviewCache.id;
                cameraProperties.cameraName = cameraPreviewCache.cameraName;
                cameraProperties.previewImage = cameraPreviewCache.getBitmapFromString();
                cameraProperties.fromCache = true;
                cameraPropertiesArrayList.add(cameraProperties);
            }

            // Hides the add-camera card as soon as at least one cached camera exists; onAllDeleted
            // shows it again.
            if(cameraPropertiesArrayList.size() > 0) addCamera.setVisibility(View.GONE);

            recyclerView = rootView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            snapshotAdapter = new CameraSnapshotAdapter(getContext(),appPrefs,
                    cameraPropertiesArrayList, new CameraSnapshotAdapter.ClickEventListener() {
                @Override
                public void onClickPreview(String id) {
                    // A camera counts as online only when its id is a key in the activity's camera
                    // map; otherwise a snackbar is shown instead of opening the viewer.
                    if (homeActivity.getCameraMap().get(id) != null) {
                        // that means camera is online now
                        homeActivity.shouldShowAds = true;
                        // Shares the live list with UserView through a static field rather than
                        // through the intent.
                        UserView.cameraPreviews = cameraPropertiesArrayList;
                        Intent intent = new Intent(homeActivity, UserView.class);
                        intent.putExtra(EXTRA_CAMERA_ID, id);
                        startActivity(intent);
                    } else {
                        SnackbarUtil.showSnackbar(recyclerView, R.string.not_on_line_yet,
                                Snackbar.LENGTH_LONG, 0, null, homeActivity);
                    }
                }

                @Override
                public void onClickSettings(String id, String cameraSettings) {
                    if (homeActivity.getCameraMap().get(id) != null) {
                        // Settings are loaded into AppPrefs before CameraPreference starts; the
                        // edited result comes back through onActivityResult.
                        appPrefs.loadCameraPreferenceFromString(cameraSettings);
                        Intent intent = new Intent(homeActivity, CameraPreference.class);
                        intent.putExtra("EXTRA_IS_PREMIUM", premiumManager.isPremiumStatus());
                        intent.putExtra(EXTRA_CAMERA_ID, id);
                        startActivityForResult(intent, CAMERA_SETTINGS_REQUEST);
                    } else {
                        SnackbarUtil.showSnackbar(recyclerView, R.string.not_on_line_yet,
                                Snackbar.LENGTH_LONG, 0, null, homeActivity);
                    }
                }

                @Override
                public void onClickCloud(String id) {
                    // Cloud recordings are opened without the online check that the other actions
                    // apply.
                    homeActivity.shouldShowAds = true;
                    Intent intent = new Intent(homeActivity, CloudView.class);
                    intent.putExtra(EXTRA_CAMERA_ID, id);
                    startActivity(intent);
                }

                @Override
                public void onClickMotionDetect(String id, String motionDetectionSettings) {
                    if (homeActivity.getCameraMap().get(id) != null)
                        homeActivity.handleCameraPreviewEvents(ComManager.EVENT_SURVEILLANCE, id, motionDetectionSettings);
                    else
                        SnackbarUtil.showSnackbar(recyclerView, R.string.not_on_line_yet,
                                Snackbar.LENGTH_LONG, 0, null, homeActivity);
                }

                @Override
                public void onAllDeleted() {
                    addCamera.setVisibility(View.VISIBLE);
                }

            });

            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            // Change animations were turned off just before this, so the frequent full
            // notifyDataSetChanged calls redraw cards without cross-fades.
            recyclerView.setAdapter(snapshotAdapter);

            rootView.findViewById(R.id.videoLink).setOnClickListener((View v) ->
                    WebActivity.create(getActivity(),
                        getString(R.string.add_a_camera_device),
                        getString(R.string.url_add_a_camera)));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad loads on resume only when ads are wanted, the ad-free period has expired and this
        // is not the review build.
        if (shouldShowAds && appPrefs.isAdFreeExpired() && !appPrefs.isReviewVersion()) {
            refreshAd();
        }

        disposable = new CompositeDisposable();

        ComManager comManager = ((MyApplication) getActivity().getApplication()).comManager;
        if(comManager != null){
            HashSet<String> onlineCameras = comManager.getAllCameraNames();
            if(onlineCameras.size() > 0){
                for (CameraProperties cameraProperties: cameraPropertiesArrayList) {
                    // Online names from ComManager carry a "/camera/" prefix before the id, so any
                    // listed camera missing from that set is marked as cached. For example, with
                    // online {"/camera/7"} and cards 7 and 9, only card 9 gets fromCache = true.
                    if(!onlineCameras.contains("/camera/" + cameraProperties.id))
                        cameraProperties.fromCache = true;
                }
                snapshotAdapter.notifyDataSetChanged();
            }
        }

        // Snapshot merge: map runs before observeOn, on the thread that emits, and writes the
        // preview to the cache with the HD image preferred. The list is then changed only on the
        // main thread.
        Observable<CameraSnapshot> snapshotObservable = ((MyApplication)getActivity().getApplication()).appComponents.snapshotBehaviorSubject;

        disposable.add(snapshotObservable
                        .map(cameraSnapshot -> {
                            if (cameraSnapshot.hdPreviewImage != null || cameraSnapshot.previewImage != null)
                                appPrefs.savePreviewImageToCache(cameraSnapshot.cameraName, new CameraPreviewCache(cameraSnapshot.id,
                                        cameraSnapshot.cameraName,
                                        (cameraSnapshot.hdPreviewImage == null)? cameraSnapshot.previewImage: cameraSnapshot.hdPreviewImage));
                             return cameraSnapshot;

                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(cameraSnapshot -> {
                            boolean shouldSaveSnapshot = true;
                            for(int i = 0; i < cameraPropertiesArrayList.size(); i++){
                                // Matches by camera name, not id. If the camera is offline, the
                                // entry is updated in place and the loop stops. If it is online,
                                // the entry is replaced at the same index by the activity's mapped
                                // object. For example, with [A(cache), B(cache)] and B online and
                                // mapped, the list becomes [A, mappedB].
                                if(cameraPropertiesArrayList.get(i).cameraName.compareTo(cameraSnapshot.cameraName) == 0){
                                    shouldSaveSnapshot = false;
                                    CameraProperties mappedCameraProperties = homeActivity.getCameraMap().get(cameraSnapshot.id);
                                    if(mappedCameraProperties == null) {
                                        //that means camera is not online now
                                        cameraPropertiesArrayList.get(i).fromCache = !cameraSnapshot.online;
                                        cameraPropertiesArrayList.get(i).id = cameraSnapshot.id;
                                        if (cameraSnapshot.hdPreviewImage != null)
                                            cameraPropertiesArrayList.get(i).hdPreviewImage = cameraSnapshot.hdPreviewImage;
                                        else if (cameraSnapshot.previewImage != null)
                                            cameraPropertiesArrayList.get(i).previewImage = cameraSnapshot.previewImage;
                                        snapshotAdapter.notifyDataSetChanged();

                                        break;
                                    } else {
                                        // The mapped object takes over the cached card's motion
                                        // events only when it has none of its own, so events
                                        // merged from the cloud are not lost.
                                        if(mappedCameraProperties.motionEventList.size() == 0)
                                            mappedCameraProperties.motionEventList = cameraPropertiesArrayList.get(i).motionEventList;

                                        cameraPropertiesArrayList.remove(i);

                                        if (cameraSnapshot.hdPreviewImage != null)
                                            mappedCameraProperties.hdPreviewImage = cameraSnapshot.hdPreviewImage;
                                        else if (cameraSnapshot.previewImage != null)
                                            mappedCameraProperties.previewImage = cameraSnapshot.previewImage;

                                        mappedCameraProperties.fromCache = !cameraSnapshot.online;
                                        cameraPropertiesArrayList.add(i, mappedCameraProperties);

                                        snapshotAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            // Snapshots with no matching name append the mapped camera only if it
                            // has an image and is in the activity's map, and then the add-camera
                            // card is hidden.
                            if((cameraSnapshot.hdPreviewImage != null || cameraSnapshot.previewImage != null) && shouldSaveSnapshot){
                                CameraProperties mappedCameraProperties = homeActivity.getCameraMap().get(cameraSnapshot.id);
                                if(mappedCameraProperties != null) {
                                    if (cameraSnapshot.hdPreviewImage != null)
                                        mappedCameraProperties.hdPreviewImage = cameraSnapshot.hdPreviewImage;
                                    else if (cameraSnapshot.previewImage != null)
                                        mappedCameraProperties.previewImage = cameraSnapshot.previewImage;

                                    cameraPropertiesArrayList.add(mappedCameraProperties);
                                    snapshotAdapter.notifyDataSetChanged();
                                    addCamera.setVisibility(View.GONE);
                                }
                            }
                        }, throwable -> {
                        })
        );

        Observable<HashMap<String, ArrayList<CloudRecording>>> cloudObservable = ((MyApplication)getActivity().getApplication()).appComponents.cloudSubject;
        // This step runs on the main thread, as the snapshots' merge does, since both change the
        // same list. isDirty stays true on every entry while its motionEventList is cleared and
        // rebuilt.
        disposable.add(cloudObservable
                .observeOn(AndroidSchedulers.mainThread())
                .map(cloudList -> {
                    cloudCache = cloudList;
                    // Recordings are read from the "Event" key of the cloud map.
                    final ArrayList<CloudRecording> recordings = cloudCache.get("Event");
                    for(CameraProperties cameraProperties: cameraPropertiesArrayList) {
                        cameraProperties.isDirty = true;
                        cameraProperties.motionEventList.clear();
                    }
                    for(CloudRecording cloudRecording: recordings) {
                        int size = cameraPropertiesArrayList.size();
                        for (int i = 0; i < size; i++) {
                            // Case-insensitive name match; a recording is added to every card
                            // whose name matches, not only the first one.
                            if(cloudRecording.cameraName.compareToIgnoreCase(cameraPropertiesArrayList.get(i).cameraName) == 0){
                                cameraPropertiesArrayList.get(i).motionEventList.add(cloudRecording);
                            }
                        }
                    }

                    for(CameraProperties cameraProperties: cameraPropertiesArrayList)
                        cameraProperties.isDirty = false;

                    return cloudCache;

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cloudList -> {
                            snapshotAdapter.notifyDataSetChanged();
                            LogManager.d(TAG, "cloud recording size: " + cloudList.get("Event").size());
                        }, throwable -> LogManager.e(TAG, "cloud recordings not merged", throwable))
        );

        // On the first resume cloudCache is still null, so a refresh is requested only once an
        // earlier subscription has received cloud data.
        if(cloudCache != null)
            disposable.add(MyApplication.getInstance().appComponents.cloudRecordingManager.getCloudRecordings(true));

        LogManager.d(TAG, "HomeFragment onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        disposable.dispose();
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    /**
     * Callback method to receive the result back from CameraPreference after camera setting has changed.
     *
     * @param requestCode request code to identify this request came from CameraPreference.
     * @param resultCode result code like OK, canceled, and error.
     * @param data Incoming data from CameraPreference.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_SETTINGS_REQUEST && resultCode == Activity.RESULT_OK) {
            // Camera setting has changed; forward the new settings for this camera id.
            String cameraId = data.getExtras().getString(EXTRA_CAMERA_ID);
            homeActivity.handleCameraPreviewEvents(ComManager.EVENT_CAMERA_SETTINGS, cameraId, CameraPreference.cameraSettings);
        }
    }

    /**
     * Builds a native ad request with video starting muted. The success callback hands the ad and
     * a freshly inflated ad_unified view to the adapter, which places it among the cards.
     */
    private void refreshAd() {
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), getString(R.string.ad_unit_id_native));

        builder.forNativeAd(
                nativeAd -> {
                    // Drops an ad that arrives after the fragment is detached or after
                    // showPremiumUI has cleared shouldShowAds.
                    if(isDetached() || !isAdded() || !shouldShowAds) return;

                    // You must call destroy on old ads when you are done with them,
                    // otherwise you will have a memory leak.
                    if (this.nativeAd != null) {
                        this.nativeAd.destroy();
                    }
                    this.nativeAd = nativeAd;
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.ad_unified, null);
                    snapshotAdapter.setUnifiedNativeAd(this.nativeAd, adView);
                    snapshotAdapter.notifyDataSetChanged();
                });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failure is only logged; no retry is scheduled, so the next attempt comes from
                // onResume or showFreeUI.
                LogManager.d(TAG, "native ad failed to load");
            }
        })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Starts an ad load only when switching from no-ads to ads while the fragment is visible and
     * alive. The flag is set to true in every case, so later resumes load ads.
     */
    public void showFreeUI() {
        if(!shouldShowAds) {
            if (!shouldShowAds && isVisible() && !isDestroyed && appPrefs.isAdFreeExpired() && !appPrefs.isReviewVersion())
                refreshAd();

            shouldShowAds = true;
        }
    }

    /**
     * Turns ads off, frees the current native ad and removes its slot from the adapter; clearing
     * the flag also makes the refreshAd callback discard any ad still in flight.
     */
    public void showPremiumUI() {
        shouldShowAds = false;
        if(nativeAd != null) nativeAd.destroy();
        nativeAd = null;
        snapshotAdapter.clearAd();
        snapshotAdapter.notifyDataSetChanged();
    }
}
