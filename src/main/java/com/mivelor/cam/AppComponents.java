/*
 * Holds the app's shared service objects in public fields. The constructor builds them in
 * dependency order: AppPrefs first, because UserAuth, PremiumManager and CloudRecordingManager all
 * take it, then the two subjects, then the cloud manager wired to cloudSubject. camera,
 * camViewListener, imageHandler, camService and trialManager are left null by the constructor.
 */
package com.mivelor.cam;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

import com.mivelor.auth.UserAuth;
import com.mivelor.cloud.CloudRecordingManager;
import com.mivelor.model.CameraSnapshot;
import com.mivelor.model.CloudRecording;
import com.mivelor.retrofit.MyApi;
import com.mivelor.retrofit.RetrofitClient;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.upgrade.TrialManager;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashMap;

public class AppComponents {
    public Camera camera;
    public CamView.CamViewListener camViewListener;
    public Handler imageHandler;
    public CamService camService;
    public AppPrefs appPrefs;
    public  TrialManager trialManager;
    public UserAuth userAuth;
    public PremiumManager premiumManager;
    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so late observers still
     * receive the last snapshot.
     */
    public BehaviorSubject<CameraSnapshot> snapshotBehaviorSubject;
    public BehaviorSubject<HashMap<String, ArrayList<CloudRecording>>> cloudSubject;
    public CloudRecordingManager cloudRecordingManager;
    public MyApi myApi;

    public AppComponents(Context context) {
        appPrefs = new AppPrefs(context);
        userAuth = new UserAuth(context, appPrefs);
        premiumManager = new PremiumManager(appPrefs, context);
        snapshotBehaviorSubject = BehaviorSubject.create();
        cloudSubject = BehaviorSubject.create();
        // The manager gets this same cloudSubject instance, so it and outside subscribers share
        // one stream.
        cloudRecordingManager = new CloudRecordingManager(cloudSubject, appPrefs, userAuth);
        myApi = RetrofitClient.getInstance().create(MyApi.class);
    }
}
