package com.mivelor.cam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.mivelor.auth.UserAuth;
import com.mivelor.broadcast.ConnectivityReceiver;
import com.mivelor.fcm.FirebaseMessageSender;
import com.mivelor.manager.ComManager;
import com.mivelor.manager.EventListener;
import com.mivelor.model.CameraSettings;
import com.mivelor.util.Base64;
import com.mivelor.util.DropboxClientFactory;
import com.mivelor.util.GmailUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

/**
 * onCreate publishes this instance in the application components, where the static handleMessage
 * looks it up; many fields are static, so the armed flag, motion history, thresholds and image
 * size are shared with other classes rather than held per instance.
 */
public class CamService extends Service {

    /**
     * Log tag passed to the LogManager calls in this class.
     */
    public static final String CS = "CAMSERVICE";

    /**
     * Codes used on two channels: they are sent to CamView through camViewListener.handleMessage
     * to request flash changes, surface restarts and similar work, and other classes pass
     * MSG_ZOOM, MSG_RECORDING and MSG_SURVEILLANCE to the static handleMessage here, whose switch
     * acts on just those three.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_ZOOM = 3;
    public static final int MSG_SURVEILLANCE = 4;
    public static final int MSG_BRING_TO_FOREGROUND = 5;
    public static final int MSG_RECORDING = 6;
    public static final int MSG_LOADLIBERROR = 7;
    public static final int MSG_FLASH_LIGHT = 8;
    public static final int MSG_RESTART_SURFACE = 9;
    public static final int MSG_REDUCE_KBPS = 10;
    public static final int MSG_REVERSE_CAMERA = 11;
    public static final int MSG_SETUP_AUTO_DETECTION_SCHEDULE = 12;

    /**
     * Taken from the app components in each onStartCommand, so it is null before the first start;
     * the service uses it to ask CamView to toggle the flash, restart the preview surface or come
     * to the foreground.
     */
    private CamView.CamViewListener camViewListener;
    /**
     * ID for startForeground; showNotification passes the same ID on each call, so a later call
     * replaces the existing foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * The *_FOLDER names build local paths and Drive folder titles; the *_DIR forms are Dropbox
     * paths and also serve as the tag in UploadInfo that picks the target folder for both cloud
     * providers.
     */
    public static final String EVENT_FOLDER = "event";
    public static final String LOG_FOLDER = "log";
    public static final String NOTIFICATION_FOLDER = "notification";
    public static final String EVENT_DIR = "/event/";
    public static final String LOG_DIR = "/log/";
    public static final String NOTIFICATION_DIR = "/notification/";

    /**
     * Upload worker started in onCreate; ProcessFrame hands it finished clips and segments, and
     * where it is null a full recording segment is deleted instead of queued.
     */
    private UploadFile mFileUpload;
    /**
     * Second entry of getExternalFilesDirs, taken as the removable card; it stays null when the
     * device reports a single volume.
     */
    private File externalSdCard;
    private String CameraName;
    /**
     * Current recording segment, created by createLogFile with a timestamped name; AddFrame
     * measures its length to decide when to close it and queue it.
     */
    private File LogFile;

    /**
     * Drive folder handles found or created by UploadFile.run; until notificationFolder is set,
     * sendMotionAlert skips the Drive upload of its snapshot.
     */
    private com.google.api.services.drive.model.File logFolder = null;
    private com.google.api.services.drive.model.File eventFolder = null;
    private com.google.api.services.drive.model.File notificationFolder = null;
    private com.google.api.services.drive.model.File appFolder = null;

    /**
     * Motion results of the five most recent armed frames, index 0 newest; DoImageProcessing
     * shifts them on each armed frame, night mode needs three of five to open an event, and
     * AddFrame closes a clip when indices 0 to 4 are all false.
     */
    private static boolean[] mMotionDetected = {false, false, false, false, false};
    /**
     * Set in startService to 100 × sensitivity.high / 2 and passed to the detector; a candidate
     * counts as motion only when its mean-to-variance ratio is below it. With high = 0.4 the limit
     * is 20.
     */
    private double mRatioLimit = 0;
    /**
     * Bounds on the count of denoised changed pixels; both scale with a quarter of the frame area,
     * the sensitivity and the share of the 60 grid cells switched on, and are recomputed whenever
     * arming or the mask changes.
     */
    private static double mThresholdLow;
    private static double mThresholdHigh;
    private int mReconnectNotificationMode;
    /**
     * True between EVENT_MATCH_AVAILABLE and EVENT_MATCH_UNAVAILABLE; gates status messages, frame
     * streaming, preview images and event-name delivery to the viewer.
     */
    private static boolean mIsUserAvailable = false;
    /**
     * Surveillance switch read by DoImageProcessing. Clearing it is mostly posted to imageHandler
     * so it lands between frames, and InhibitAlarmTask sets it again after a 5 s pause.
     */
    private static boolean mIsArmed = false;
    public CameraSettings cameraSettings;
    /**
     * True from the frame that first meets the motion rule until AddFrame closes the clip or
     * disarming clears it; AddFrame opens a new clip when it sees this set with no clip open.
     */
    private static boolean mMotionEvent;
    /**
     * Static so the static handleMessage can set it; while true, the next detector call takes the
     * current frame as the new background, so a changed scene is absorbed rather than read as
     * motion.
     */
    private static boolean invalidBackground = true;
    /**
     * Set when the viewer reports going to the background or disconnects; while true, streaming
     * and several status messages are skipped, and sendImagePreview sends a small JPEG through
     * comManager instead.
     */
    public static boolean mIsUserRunningBackground = false;
    /**
     * Continuous recording switch; AddFrame writes frames to LogStream while it is set and winds
     * the open segment down after it is cleared.
     */
    public static boolean mEnableRecording = false;
    /**
     * After recording is switched off, the open segment keeps taking frames until it passes
     * 102,400 bytes, and only then is it closed and queued.
     */
    public static final int MIN_LOG_FILE_SIZE = 100 * 1024;
    // Limiting file to 5MB
    public static final int MAX_LOG_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Static flag for running at lower resolution after a UDP failure; startService forces high
     * quality off while it is set, and a TCP connection or the viewer leaving clears it through a
     * camera restart.
     */
    public static boolean isReducedResolution = false;
    /**
     * Number of the last video frame sent over the peer link; stamped into FrameBuf.index so retry
     * requests can find the frame again, and reset to 0 when a viewer connects.
     */
    private long mImageCounter = 0;
    /**
     * Files waiting for UploadFile, head first; an entry leaves after a successful upload, a
     * missing file, or when no provider is ready.
     */
    private List<UploadInfo> uploadInfoArray = Collections.synchronizedList(new ArrayList<UploadInfo>());
    /**
     * Snapshots waiting for EmailAlert, head first; filled by sendMotionAlert when email alerts
     * are on.
     */
    private List<AlertWithImage> emailEvents = Collections.synchronizedList(new ArrayList<AlertWithImage>());
    /**
     * Names of events that opened with no viewer connected; on the next connection they are sent
     * if fewer than two are waiting, otherwise the list is discarded.
     */
    private List<String> mEventArray = Collections.synchronizedList(new ArrayList<String>());

    private UserAuth userAuth;
    private AppPrefs appPrefs;

    /**
     * Guards the check-and-set of mbProcessing in the preview callback and its read in
     * releaseCamera.
     */
    public Object mProcessImageLock = new Object();

    /**
     * Counts and ratios of qualifying frames written by isMotionDetected; AddFrame copies it into
     * the description uploaded with the clip.
     */
    private String motionDescription;

    public static int imageWidth;                  //shared with other classes
    public static int imageHeight;                 //shared with other classes
    /**
     * Logo bytes read from the logo.yuv asset in startService and stamped onto frames 320 pixels
     * wide or more; a failed read leaves the previous value.
     */
    private byte[] watermark;

    private ComManager comManager = null;
    /**
     * Registered with comManager in startService and removed in onDestroy; receives the viewer's
     * commands and link events.
     */
    private EventListener eventListener = new CameraEventListener();

    /**
     * Open stream for LogFile, or null when no segment is open; AddFrame opens one on demand while
     * recording is on.
     */
    private FileOutputStream LogStream = null;
    private Encoder mEncoder = null;
    private AudioRecord mAudioRecorder = null;
    private ProcessFrame mProFrame = null;
    /**
     * One-hour timer that clears nvModeOverride; replaced by each night-mode command and cancelled
     * in stopService.
     */
    private Timer mNightModeTimer = null;
    /**
     * Five-second timer that re-arms surveillance after a change that alters the image; cancelled
     * and replaced when another such change arrives, and cancelled in stopService.
     */
    private Timer mInhibitAlarmTimer = null;
    /**
     * Push token of the paired viewer, stored by EVENT_GCMID; a leading "ios:" selects the
     * text-only alert path, and an empty value turns push messages off.
     */
    private String matchGcmRegid = null;

    /**
     * Last ten darkness readings, index 0 newest; automatic night mode switches only after ten
     * readings in a row agree.
     */
    private boolean [] mRequireNightVision = new boolean[10];

    /**
     * Wall-clock time the first frame was handled; video timestamps are mCurTime minus this, so
     * shifting it moves later video timestamps to keep audio in step.
     */
    private long mStartTime = 0;
    /**
     * Wall-clock time of the latest processed frame, read by other threads as the shared clock for
     * timers and buffer ages.
     */
    private long mCurTime = 0;
    /**
     * Time of the last audio callback; if it is a second or more behind during a sync correction,
     * the audio recorder is restarted.
     */
    private long mAudioLastRecord = 0;
    /**
     * When the last preview image was sent; the sender calls sendImagePreview again after 60 s.
     */
    private long sendPreviewTimer = 0;
    /**
     * Frames left before the next audio/video sync check; set to 20 after each correction.
     */
    private int mFrameTimeAdjustCounter = 0;

    private SoundPool mSirenPlayer;
    private int mSirenSoundId;
    /**
     * Stream ID of the looping siren, 0 when none is playing; stopSirenPlayer needs it to stop the
     * loop.
     */
    private int mSirenPlayerId = 0;
    /**
     * Frames seen since the last background rebuild; in night mode isMotionDetected reports no
     * motion for the first ten.
     */
    private int mNVFrameCount = 0;
    /**
     * Counter for the brightness check in DoImageProcessing: the check runs when it is 0 or in
     * night mode, and the other branch counts it up and wraps it to 0 at 4.
     */
    private int mCheckNV = 0;

    /**
     * Latest audio and video presentation times returned by the encoder, compared in seconds by
     * DoImageProcessing to correct drift.
     */
    private double audio_pts;
    private double video_pts;

    /**
     * Per-pixel buffers of isMotionDetected, each imageWidth × imageHeight long: mBackground holds
     * the slowly adapting scene, mVariation the expected noise and mDResults the 0/1 foreground
     * mask.
     */
    private byte[] mDResults;
    private int[] mBackground;
    private int[] mVariation;

    /**
     * imageThread runs DoImageProcessing plus the restarts and state changes that must not overlap
     * a frame; recordingThread runs the audio callbacks.
     */
    private HandlerThread imageThread;
    private Handler imageHandler;
    private HandlerThread recordingThread;
    private Handler recordingHandler;

    public CamService() {
    }

    // Set while the camera service is running; cleared while camera settings are being changed
    public static boolean isCameraServiceReady = false;

    /**
     * Background-subtraction test on the luma plane, the first imageWidth × imageHeight bytes of
     * the frame. The first call, or a call while invalidBackground is set, stores the frame as the
     * new background and returns false. Later calls sample every second pixel of every second row,
     * nudge the background and noise models one step, mark foreground pixels, keep a running mean
     * and variance of their relative change, count foreground pixels with at least three marked
     * neighbours, and report motion when that count lies within the thresholds, exceeds half the
     * foreground count and the mean-to-variance ratio is below mRatioLimit.
     */
    private boolean isMotionDetected(byte[] buf) {
        int i, j, k, total = 0;
        int curPix = 0;
        int diff = 0;
        double meanSum = 0;
        double varianceSum = 0;

        // Rebuild path: the frame becomes the background, noise resets to zero and the night-mode
        // frame count restarts, so no motion can be reported on this frame.
        if (mBackground == null || invalidBackground) {
            mBackground = new int[imageHeight * imageWidth];
            for (i = 0; i < imageHeight * imageWidth; i++) {
                mBackground[i] = buf[i] & 0xFF;
                // A background of at least 1 keeps the later diff / background division from
                // dividing by zero.
                if (mBackground[i] < 1) {
                    mBackground[i] = 1;
                }
            }
            mVariation = new int[imageHeight * imageWidth];
            Arrays.fill(mVariation, 0);
            mDResults = new byte[imageHeight * imageWidth];
            mNVFrameCount = 0;
            LogManager.d(CS, "new background");
            return false;
        } else {
            // A quarter of the pixels is examined: on a 640 × 480 frame the loops visit 320 × 240
            // = 76,800 positions, the same quarter-area figure the thresholds are scaled by.
            for (j = 0; j < imageHeight; j += 2) {
                for (i = 0; i < imageWidth; i += 2) {
                    curPix = buf[i + j * imageWidth] & 0xFF;
                    if (curPix < 1)
                        curPix = 1;
                    if (curPix > 255)
                        curPix = 255;
                    // The background moves one grey level per frame toward the current pixel, so a
                    // lasting change of 50 levels is absorbed after about 50 frames.
                    if (mBackground[i + j * imageWidth] > curPix) {
                        mBackground[i + j * imageWidth]--;
                    } else if (mBackground[i + j * imageWidth] < curPix) {
                        mBackground[i + j * imageWidth]++;
                    }
                    diff = Math.abs(mBackground[i + j * imageWidth] - curPix);
                    // The noise estimate moves one step per frame toward four times the current
                    // difference, so it settles near the pixel's usual fluctuation.
                    if (mVariation[i + j * imageWidth] > 4 * diff) {
                        mVariation[i + j * imageWidth]--;
                    } else if (mVariation[i + j * imageWidth] < 4 * diff) {
                        mVariation[i + j * imageWidth]++;
                    }
                    // Foreground needs the difference to exceed both the noise estimate and 10% of
                    // the background. With background 100 and current 120, the background steps to
                    // 101, diff is 19, and the pixel counts if its noise value is below 19, since
                    // 19 > 10.1.
                    if (mVariation[i + j * imageWidth] < diff && diff > 0.1 * mBackground[i + j * imageWidth]) {
                        total++;
                        mDResults[i + j * imageWidth] = 1;

                        // do Welford method to calculate average and variance
                        double tmpV = (double) diff / (double) mBackground[i + j * imageWidth] - meanSum;
                        // meanSum tracks the mean of diff / background over foreground pixels;
                        // varianceSum accumulates the squared deviations, later divided by total
                        // to give the variance.
                        meanSum = meanSum + tmpV / (double) total;
                        varianceSum = varianceSum + (double) (total - 1) / (double) total * tmpV * tmpV;
                    } else {
                        mDResults[i + j * imageWidth] = 0;
                    }
                }
            }

            // Denoising keeps a foreground pixel only when at least three of its four neighbours
            // two pixels away are also foreground; the two-pixel border is skipped so the
            // neighbour indexes stay inside the frame.
            int denoise_total = 0; // find out connected edge
            for (j = 2; j < imageHeight - 2; j += 2) {
                for (i = 2; i < imageWidth - 2; i += 2) {
                    if (mDResults[i + j * imageWidth] == 1) {
                        int sum = 0;

                        if (mDResults[i + (j - 2) * imageWidth] == 1)
                            sum++;
                        if (mDResults[i + (j + 2) * imageWidth] == 1)
                            sum++;
                        if (mDResults[i + 2 + j * imageWidth] == 1)
                            sum++;
                        if (mDResults[i - 2 + j * imageWidth] == 1)
                            sum++;
                        if (sum > 2)
                            denoise_total++;
                    }
                }
            }

            double avg, var;

            boolean motionResult = false;
            // In night mode the first ten frames after a rebuild report no motion while the new
            // background adapts; the background was still updated above.
            if (mNVMode) {
                if (mNVFrameCount < 10) {
                    mNVFrameCount++;
                    return false;
                }
            }

            // The denoised count must lie strictly between the low and high thresholds and exceed
            // half the raw count, which rejects scattered noise. Example: total 2,000 and
            // denoise_total 1,200 with thresholds 768 and 38,400 pass.
            if ((double) denoise_total > mThresholdLow && (double) denoise_total > 0.5 * (double) total && (double) denoise_total < mThresholdHigh) {
                avg = meanSum;
                var = varianceSum / (double) total;
                // Motion is reported when avg / var is below mRatioLimit. The description line,
                // holding raw count, denoised count, mean and ratio, is started anew for a frame
                // passing the count test outside an event and appended during one.
                double ratio = avg / var;
                if(!mMotionEvent) {
                        motionDescription = String.format("\n%d %d %g %g", total, denoise_total, avg, ratio);
                } else {
                    motionDescription += String.format("\n%d %d %g %g", total, denoise_total, avg, ratio);
                }
                motionResult = ratio < mRatioLimit;
            }
            return motionResult;
        }
    }

    /**
     * Binding is not offered: the service is started, and other classes reach it through the
     * static handleMessage and the app components.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Publishes this instance and the image handler in the app components first, since the static
     * handleMessage reads both from there. Settings are read here once; startService rereads them
     * on each start. The upload thread starts at once so files queued later have a consumer.
     */
    @Override
    public void onCreate() {
        LogManager.d(CS, "onCreate");
        super.onCreate();
        ((MyApplication) getApplication()).appComponents.camService = this;

        appPrefs = ((MyApplication) getApplication()).appComponents.appPrefs;
        userAuth = ((MyApplication) getApplication()).appComponents.userAuth;
        cameraSettings = appPrefs.getCameraSettings();

        CameraName = appPrefs.getCameraName();

        // The image thread gets a raised priority because each accepted preview frame is encoded
        // and analysed on it.
        imageThread = new HandlerThread("ImageThread", Process.THREAD_PRIORITY_MORE_FAVORABLE);
        imageThread.start();
        imageHandler = new Handler(imageThread.getLooper());
        ((MyApplication) getApplication()).appComponents.imageHandler = imageHandler;
        mEnableRecording = false;
        // prepare the sound file
        if (cameraSettings.isPlaySiren) {
            // The siren clip is loaded ahead of time so AddFrame can start it as soon as a clip
            // opens.
            mSirenPlayer = new SoundPool(0, AudioManager.STREAM_MUSIC, 0);
            mSirenSoundId = mSirenPlayer.load(getApplicationContext(), R.raw.siren, 1);
        }

        mReconnectNotificationMode = 0;
        matchGcmRegid= appPrefs.getMatchGcmId();
        cameraSettings.isSaveToSDCard = appPrefs.getIsSavedToSDCard();
        // getExternalFilesDirs exists from API 19; its second entry is the first secondary volume.
        // The app folder and its log, event and notification subfolders are created there, and
        // mkdir failures or exceptions are ignored.
        if (cameraSettings.isSaveToSDCard && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                File[] dirs = this.getExternalFilesDirs(null);
                if (dirs.length > 1) {
                    externalSdCard = dirs[1];
                    File mwarden = new File(externalSdCard, "WardenCam");
                    if (!mwarden.exists()) {
                        mwarden.mkdir();
                    }
                    File mlog = new File(externalSdCard, "WardenCam/" + LOG_FOLDER);
                    if (!mlog.exists()) {
                        mlog.mkdir();
                    }
                    File mevent = new File(externalSdCard, "WardenCam/" + EVENT_FOLDER);
                    if (!mevent.exists()) {
                        mevent.mkdir();
                    }
                    File mnotification = new File(externalSdCard, "WardenCam/" + NOTIFICATION_FOLDER);
                    if (!mnotification.exists()) {
                        mnotification.mkdir();
                    }
                }
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < 5; i++)
            mRequireNightVision[i] = false;
        mFileUpload = new UploadFile();
        mFileUpload.start();
    }

    /**
     * Removes the command listener first so no viewer command starts a camera restart during
     * teardown; stopService then releases flash, timers, camera and audio, and only after that are
     * the uploader, encoder, ProcessFrame sender and email threads told to stop. Those threads
     * stop on flags, so each finishes its current step before ending.
     */
    @Override
    public void onDestroy() {
        LogManager.e(CS, "onDestroy");
        if (comManager != null) {
            comManager.removeListener();
        }
        stopService();

        if (mFileUpload != null)
            mFileUpload.stopThread();

        try {
            if(mEncoder != null) {
                // A direct call to the encoder's finalize; any error is logged and teardown
                // continues.
                mEncoder.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // stopForeground(true) also removes the notification.
        stopForeground(true);

        if (mProFrame != null) {
            mProFrame.close();
            mProFrame = null;
        }

        if (mEmailAlert != null) {
            mEmailAlert.stopEmailThread();
        }
        super.onDestroy();
    }

    /**
     * Puts the service in the foreground with a notification whose small icon shows whether
     * comManager reports itself online. It is called on start, on connection loss and on
     * reconnection, so the icon follows the link state. On Android 8.0 and above a notification
     * needs a channel, so the low-importance channel is created on first use.
     */
    private void showNotification(boolean canceled) {
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = mNM.getNotificationChannel("1337");
            if (mChannel == null) {
                mChannel = new NotificationChannel("1337", getText(R.string.camera_service_label), NotificationManager.IMPORTANCE_LOW);
                // Create the channel for Android 8.0 or above
                mNM.createNotificationChannel(mChannel);
            }

            mBuilder = new NotificationCompat.Builder(this, "1337")
                    .setContentTitle(getText(R.string.camera_service_label))
                    .setContentText(getText(R.string.camera_service_started));
            if (comManager != null && comManager.isOnline(true)) {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_nm);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_nm_disconnect);
            }
        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.camera_service_label))
                    .setContentText(getText(R.string.camera_service_started));

            if (comManager != null && comManager.isOnline(true)) {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_nm);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_nm_disconnect);
            }
        }

        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Reads comManager and camViewListener on each start, then refuses to run when the native
     * encoder failed to load, no communication manager exists or no camera has been opened,
     * telling CamView with MSG_LOADLIBERROR and stopping itself. START_STICKY asks the system to
     * recreate the service after it is killed; the intent is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        comManager = ((MyApplication) getApplication()).comManager;
        camViewListener = ((MyApplication) getApplication()).appComponents.camViewListener;
        if (Encoder.loadError || comManager == null || ((MyApplication) getApplication()).appComponents.camera == null) {
            if(camViewListener != null) {
                camViewListener.handleMessage(MSG_LOADLIBERROR, 0);
            }
            stopSelf();
        } else {
            startService();
            showNotification(false);
        }
        return START_STICKY;
    }

    /**
     * Brings capture up on an already opened camera: it reloads settings, resets background and
     * thresholds, builds a new Encoder with the ProcessFrame callback, and, when the encoder
     * reports no error, installs audio and the preview callback from the image thread.
     * isCameraServiceReady stays false until DoImageProcessing handles the first frame.
     */
    private void startService() {
        LogManager.d(CS, "startService called");
        isCameraServiceReady = false;
        cameraSettings = appPrefs.getCameraSettings();
        // The email thread and siren player are created lazily and kept across restarts; turning
        // the setting off later does not remove them.
        if(cameraSettings.isEmailAlert && mEmailAlert == null) {
            mEmailAlert = new EmailAlert();
            mEmailAlert.start();
        }
        if (cameraSettings.isPlaySiren && mSirenPlayer == null) {
            prepareSirenPlayer();
        }

        // While reduced resolution is active, high quality is forced off in the settings object
        // for this run.
        cameraSettings.isHighQuality = cameraSettings.isHighQuality && !isReducedResolution;
        // Clearing the background makes the first analysed frame the new reference.
        mBackground = null;
        invalidBackground = true;
        // load logo
        try {
            InputStream is = getAssets().open("logo.yuv");
            watermark = new byte[is.available()];
            is.read(watermark);
            is.close();
        } catch (IOException e) {
        }

        comManager.addListener(eventListener);

        mStartTime = 0;
        // The fourth encoder argument is 51 in night mode, 30 normally and 25 for high quality.
        if (mNVMode) {
            mEncoder = new Encoder(imageHeight, imageWidth, cameraSettings.isAudioDisabled, 51, cameraSettings.audioSampleRate);
        } else {
            if (!cameraSettings.isHighQuality) {
                mEncoder = new Encoder(imageHeight, imageWidth, cameraSettings.isAudioDisabled, 30, cameraSettings.audioSampleRate);

            } else {
                mEncoder = new Encoder(imageHeight, imageWidth, cameraSettings.isAudioDisabled, 25, cameraSettings.audioSampleRate);
            }
        }

        // ProcessFrame is created once per service instance and reused across restarts, so its
        // sender thread and pre-event buffer survive a camera restart.
        if (mProFrame == null)
            mProFrame = new ProcessFrame();
        mEncoder.addFrameCallBack(mProFrame);
        video_pts = 0;
        audio_pts = 0;

        // With sensitivity.high = 0.4 the ratio limit is 100 × 0.4 / 2 = 20.
        mRatioLimit = 100.0 * cameraSettings.motionDetectionSensitivity.high / 2.0;
        char [] curMask = appPrefs.getGridMask().toCharArray();
        int curMaskLimit = 0;
        for (char aCurMask : curMask) {
            if (aCurMask == '1') {
                curMaskLimit++;
            }
        }
        // Integer division happens first: a 640 × 480 frame gives 76,800, and with 30 of 60 cells
        // on and sensitivity.low 0.02 the low threshold is 76,800 × 0.02 × 30 / 60 = 768.
        mThresholdLow = ((double) (imageWidth * imageHeight / 4)) * cameraSettings.motionDetectionSensitivity.low * (double) curMaskLimit / 60.0;
        mThresholdHigh = ((double) (imageWidth * imageHeight / 4)) * cameraSettings.motionDetectionSensitivity.high * (double) curMaskLimit / 60.0;
        // If recording was left on from an earlier start, a fresh segment file is opened now.
        if (mEnableRecording)
            createLogFile();

        // Audio and the preview callback are set up on the image thread, behind any work already
        // queued there, so frames begin only after that work finishes.
        if (mEncoder.GetErrorCode() == 0) {
            imageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cameraSettings.isAudioDisabled) {
                        // getMinBufferSize returns ERROR_BAD_VALUE when the device rejects the
                        // rate or format; audio is then turned off for this run instead of
                        // failing.
                        mAudioBufSize = AudioRecord.getMinBufferSize(cameraSettings.audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        LogManager.d(CS, "mAudioBufSize is " + mAudioBufSize);
                        if (mAudioBufSize == AudioRecord.ERROR_BAD_VALUE) {
                            cameraSettings.isAudioDisabled = true;
                        } else {
                            startAudioEncoder();
                        }
                    }
                    try {
                        ((MyApplication) getApplication()).appComponents.camera.setPreviewCallback(new Camera.PreviewCallback() {
                            // Frames arriving while the previous one is still in work are dropped:
                            // the lock makes the check-and-set of mbProcessing atomic, and
                            // DoImageProcessing clears the flag when done. The accepted buffer is
                            // rotated and watermarked in place and stored in mFrameData, which
                            // DoImageProcessing, sendMotionAlert and sendImagePreview read.
                            @Override
                            public void onPreviewFrame(byte[] data, Camera paramCamera) {
                                boolean bProcess = false;
                                synchronized (mProcessImageLock) {
                                    if (!mbProcessing) {
                                        mbProcessing = true;
                                        bProcess = true;
                                    }
                                }

                                if(bProcess) {
                                    mFrameData = data;
                                    // The rotation preference is stored as text; here only 180 is
                                    // handled, by flipping the frame in place.
                                    if (Integer.valueOf(appPrefs.getRotateDegree()) == 180) {
                                        mEncoder.rotate180(mFrameData);
                                    }
                                    if (imageWidth >= 320)
                                        mEncoder.addWatermark(mFrameData, watermark, 100, 25, 25);
                                    imageHandler.post(DoImageProcessing);
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
            // A flash left on by an earlier run is switched off on restart and the flag cleared.
            if (CamView.isLightOn) {
                camViewListener.handleMessage(MSG_FLASH_LIGHT, 0);
                CamView.isLightOn = false;
            }
        } else {
            // With an encoder error no preview callback is installed, so no frames are processed
            // and isCameraServiceReady stays false.
            LogManager.e(CS, "Encoder initialization failed: " + mEncoder.GetErrorCode());
        }
    }

    /**
     * Busy flag for the single frame in flight, set by the preview callback and cleared by
     * DoImageProcessing and releaseCamera.
     */
    private boolean mbProcessing = false;
    /**
     * Night mode; changes to it restart the camera so startService builds the encoder with the
     * night argument, and it switches the motion rule to three of five frames.
     */
    private boolean mNVMode = false;
    /**
     * Set by a manual n0 or n1 command to suspend automatic switching; NightModeTask clears it an
     * hour later.
     */
    private boolean nvModeOverride = false;
    /**
     * Whether camera exposure has been changed for night mode, so the parameter change is applied
     * once per switch rather than on each frame.
     */
    private boolean mIsUsingNightVisionCamera = false;

    /**
     * Stops capture without stopping the Android service: flash off, encoder callback detached,
     * timers cancelled, camera released, audio stopped and surveillance disarmed. The comManager
     * listener stays registered, so commands still arrive; the event handlers that call this then
     * ask CamView to bring the camera back.
     */
    private void stopService() {
        isCameraServiceReady = false;
        LogManager.d(CS, "stopService called");
        stopSirenPlayer();
        if (CamView.isLightOn) {
            CamView.isLightOn = false;
            camViewListener.handleMessage(MSG_FLASH_LIGHT, 0);
        }

        if (mEncoder != null) {
            // Detaching the callback first keeps frames from reaching ProcessFrame while the
            // camera is torn down.
            mEncoder.removeFrameCallBack();
        }

        if (mNightModeTimer != null) {
            mNightModeTimer.cancel();
            mNightModeTimer.purge();
            mNightModeTimer = null;
        }
        if (mInhibitAlarmTimer != null) {
            mInhibitAlarmTimer.cancel();
            mInhibitAlarmTimer.purge();
            mInhibitAlarmTimer = null;
        }

        LogManager.d(CS, "before releaseCamera");
        releaseCamera();

        if (!cameraSettings.isAudioDisabled) {
            stopAudioEncoder();
        }
        LogManager.d(CS, "after releaseCamera");

        // Disarming here means a restart through this method leaves surveillance off until a
        // command or handleMessage arms it again.
        mIsArmed = false;
        LogManager.d(CS, "stopService done");
    }

    private void stopSirenPlayer() {
        // Stops a siren only when one was started; the ID is reset, so a second call does nothing.
        if (cameraSettings.isPlaySiren && mSirenPlayerId != 0 && mSirenPlayer != null) {
            mSirenPlayer.stop(mSirenPlayerId);
            mSirenPlayerId = 0;
        }
    }

    /**
     * Synchronized so two threads cannot release the same camera. Removing the preview callback
     * stops new frames; the loop then waits up to 20 × 10 ms, about 200 ms, for a frame in flight
     * to clear mbProcessing, after which the flag is cleared regardless, so a frame queued behind
     * this call on the image thread cannot hold the release. The shared camera reference is nulled
     * even when stop or release throws.
     */
    private synchronized void releaseCamera() {
        if (MyApplication.getInstance().appComponents.camera != null) {
            try {
                MyApplication.getInstance().appComponents.camera.setPreviewCallback(null);
                LogManager.d(CS, "setPreviewCallback null");
                boolean bProcess = true;
                int cnt = 0;
                while (bProcess && cnt < 20) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ee) {
                    }
                    cnt++;
                    synchronized (mProcessImageLock) {
                        bProcess = mbProcessing;
                    }
                }
                mbProcessing = false;
                MyApplication.getInstance().appComponents.camera.stopPreview();
                MyApplication.getInstance().appComponents.camera.release();
            } catch (Exception e) {
            }
            MyApplication.getInstance().appComponents.camera = null;
        }
    }

    private void checkBatteryLevel() {
        // registerReceiver with a null receiver returns the last sticky battery broadcast without
        // registering anything.
        Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = ( status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level 45 on a scale of 50 gives 45 × 100 / 50 = 90 percent.
        int batteryPct = level * 100 / scale;
        if (!mIsUserRunningBackground) {
            comManager.sendMsg("b-" + batteryPct + ":" + isCharging, null);
        }
        // Below 15 percent a lit flash is switched off and the viewer told with c-l0.
        if (batteryPct < 15 && CamView.isLightOn) {
            camViewListener.handleMessage(MSG_FLASH_LIGHT, 0);
            CamView.isLightOn = false;
            if (!mIsUserRunningBackground) {
                comManager.sendMsg("c-l0", null);
            }
        }
    }

    /**
     * Sets exposure compensation to the preference fraction of the camera maximum: a maximum of 12
     * and a fraction of 0.5 give 6. When armed, detection is paused on the image thread with the
     * background invalidated, and InhibitAlarmTask re-arms 5 s later, so the brightness change
     * becomes the new scene instead of motion. Requires an open camera in the app components.
     */
    public void applyExposureCompensation() {
        if (mIsArmed) {
            imageHandler.post(new Runnable() {
                public void run() {
                    mIsArmed = false;
                    invalidBackground = true;
                }
            });
            mInhibitAlarmTimer = new Timer(true);
            mInhibitAlarmTimer.schedule(new InhibitAlarmTask(), TIMER_5_SEC);
        }

        Camera.Parameters cp = ((MyApplication) getApplication()).appComponents.camera.getParameters();
        cp.setExposureCompensation((int) (cp.getMaxExposureCompensation() * appPrefs.getExposureCompensation()));
        ((MyApplication) getApplication()).appComponents.camera.setParameters(cp);
    }

    /**
     * Creates the SoundPool and loads the siren clip; called lazily when the siren setting is on
     * and no player exists.
     */
    public void prepareSirenPlayer() {
        mSirenPlayer = new SoundPool(0, AudioManager.STREAM_MUSIC, 0);
        mSirenSoundId = mSirenPlayer.load(getApplicationContext(), R.raw.siren, 1);
    }

    /**
     * Entry point for other classes reporting camera state; it relays the change to the viewer and
     * applies arming. The service and comManager are fetched from the application on each call,
     * and viewer messages go out only while a viewer is connected and not in the background.
     */
    public static void handleMessage(int msgtype,
                                        int message) {
        ComManager cm = MyApplication.getInstance().comManager;
        CamService camService = MyApplication.getInstance().appComponents.camService;
        switch (msgtype) {
            case MSG_ZOOM:
                if (!mIsUserRunningBackground && mIsUserAvailable) {
                    if (cm != null)
                        cm.sendMsg(String.format("c-zm%d", CamView.zoomSetting), null);
                }
                break;

            case MSG_RECORDING:
                try {
                    // Message 1 opens a new segment file and reports c-r1; this path does not
                    // change mEnableRecording. A NullPointerException, as when the service is not
                    // registered, is ignored.
                    if (message == 1) {
                        camService.createLogFile();
                        if (cm != null)
                            cm.sendMsg("c-r1", null);
                    } else {
                        if (cm != null)
                            cm.sendMsg("c-r0", null);
                    }
                } catch (NullPointerException e) {
                }
                break;

            case MSG_SURVEILLANCE:
                if (message == 1) {
                    // Arming from here takes effect at once on the calling thread; thresholds are
                    // recomputed from the stored mask, and the viewer is told c-s1 for a full
                    // 60-cell mask or c-mdz: followed by the mask.
                    if (!mIsArmed) {
                        mIsArmed = true;

                        String gridMask = MyApplication.getInstance().appComponents.appPrefs.getGridMask();
                        char [] curMask = gridMask.toCharArray();
                        int curMaskLimit = 0;
                        for (char aCurMask : curMask) {
                            if (aCurMask == '1') {
                                curMaskLimit++;
                            }
                        }
                        try {
                            mThresholdLow = ((double) (imageWidth * imageHeight / 4)) * camService.cameraSettings.motionDetectionSensitivity.low * (double) curMaskLimit / 60.0;
                            mThresholdHigh = ((double) (imageWidth * imageHeight / 4)) * camService.cameraSettings.motionDetectionSensitivity.high * (double) curMaskLimit / 60.0;
                        } catch (NullPointerException e) {
                        }
                        if (!mIsUserRunningBackground && mIsUserAvailable) {
                            if (cm != null) {
                                if (gridMask.compareTo("111111111111111111111111111111111111111111111111111111111111") == 0) {
                                    cm.sendMsg("c-s1", null);
                                } else {
                                    cm.sendMsg("c-mdz:" + gridMask, null);
                                }
                            }
                        }
                    }
                } else {
                    // Disarming is posted to the image thread so the reset of history, event flag
                    // and background lands between frames, and the siren stops there; the viewer
                    // is told c-s0 right away.
                    if (mIsArmed) {
                        if (MyApplication.getInstance().appComponents.imageHandler != null) {
                            MyApplication.getInstance().appComponents.imageHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIsArmed = false;
                                    mMotionDetected[4] = false;
                                    mMotionDetected[3] = false;
                                    mMotionDetected[2] = false;
                                    mMotionDetected[1] = false;
                                    mMotionDetected[0] = false;
                                    mMotionEvent = false;
                                    invalidBackground = true;
                                    camService.stopSirenPlayer();
                                }
                            });
                        }
                        if (!mIsUserRunningBackground && mIsUserAvailable)
                            if (cm != null)
                                cm.sendMsg("c-s0", null);
                    }
                }
                break;
        }
    }

    /**
     * Sets isAudioStopped first so a callback already running skips its buffer work, then quits
     * the audio thread, detaches the listener and releases recorder and effects. Called again with
     * nothing running, it only sets the flag.
     */
    public void stopAudioEncoder() {
        isAudioStopped = true;
        if (mAudioRecorder != null) {
            LogManager.d(CS, "stopAudioEncoder");
            recordingThread.quit();
            mAudioRecorder.setRecordPositionUpdateListener(null);
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    /**
     * Checked by the audio callback before touching the encoder buffer; true whenever no recorder
     * is meant to run.
     */
    private boolean isAudioStopped = true;
    /**
     * Minimum recorder buffer in bytes from getMinBufferSize, set in startService; the recorder
     * gets 20 times this and each callback reads this much.
     */
    private int mAudioBufSize;
    private AcousticEchoCanceler echoCanceler = null;
    private NoiseSuppressor noiseSuppressor = null;

    /**
     * Creates a mono 16-bit microphone recorder at the configured rate, attaches echo cancelling
     * and noise suppression where available, and reads from periodic position callbacks on a
     * dedicated thread. Each callback reads one block into the encoder's audio buffer and feeds
     * the encoder in 2048-byte frames. If the recorder does not initialise, audio is disabled for
     * this run.
     */
    private void startAudioEncoder() {
        stopAudioEncoder();   // a second start of the service leaves no recorder writing to the buffer
        isAudioStopped = false;
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, cameraSettings.audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize * 20);

        try {
            // Effect failures are logged only; recording continues without the effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(mAudioRecorder.getAudioSessionId());
                if(echoCanceler == null) {
                    LogManager.e(CS, "AcousticEchoCanceler.create failed");
                } else {
                    int err = echoCanceler.setEnabled(true);
                    if (err != AudioEffect.SUCCESS) {
                        LogManager.e(CS, "setEnabled error: " + err);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(mAudioRecorder.getAudioSessionId());
                if(noiseSuppressor == null) {
                    LogManager.e(CS, "NoiseSuppressor.create failed");
                } else {
                    int err = noiseSuppressor.setEnabled(true);
                    if (err != AudioEffect.SUCCESS) {
                        LogManager.e(CS, "setEnabled error: " + err);
                    }
                }
            }
        }
        catch (Exception ex) {
            LogManager.e(CS, "AcousticEchoCanceler error: ", ex);
        }

        // The period is in frames; at 2 bytes per mono 16-bit frame, mAudioBufSize / 2 frames
        // equal mAudioBufSize bytes, one full read per callback. A 3,584-byte minimum buffer gives
        // a period of 1,792 frames.
        if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            mAudioRecorder.setPositionNotificationPeriod(mAudioBufSize / 2);
            final byte audioData[];
            audioData = new byte[mAudioBufSize];

            // The encoder's audio buffer is rewound so samples left from an earlier run are
            // overwritten.
            try {
                ((Buffer) mEncoder.audioBuf).rewind();
            } catch (NullPointerException e) {}
            recordingThread = new HandlerThread("AudioThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            recordingThread.start();
            recordingHandler = new Handler(recordingThread.getLooper());

            mAudioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                // Stamps mAudioLastRecord so DoImageProcessing can see audio is alive, then
                // appends one read to the encoder buffer; data that does not fit is dropped
                // through the caught overflow.
                @Override
                public void onPeriodicNotification(AudioRecord recorder) {
                    mAudioLastRecord = mCurTime;
                    if (!isAudioStopped) {
                        try {
                            int status = mAudioRecorder.read(audioData, 0, mAudioBufSize);
                            mEncoder.audioBuf.put(audioData, 0, status);
                        } catch (BufferOverflowException e) {

                        } catch (IndexOutOfBoundsException e) {

                        } catch (NullPointerException e) {

                        }
                        try {
                            int size = mEncoder.audioBuf.position();
                            // While more than 2048 bytes are buffered, the encoder writes an audio
                            // frame and the loop drops the first 2048 bytes: it copies the buffer
                            // out, rewinds, and puts back everything from offset 2048. Starting
                            // with 5,000 bytes, two frames are written and 904 bytes remain for
                            // the next callback.
                            while (!isAudioStopped && size > 2048) {
                                audio_pts = mEncoder.WriteAudioFrame(0);
                                ((Buffer) mEncoder.audioBuf).rewind();
                                mEncoder.audioBuf.get(mEncoder.tempAudioBuf, 0, mEncoder.audioBuf.remaining());
                                ((Buffer) mEncoder.audioBuf).rewind();
                                mEncoder.audioBuf.put(mEncoder.tempAudioBuf, 2048, size - 2048);
                                size = mEncoder.audioBuf.position();
                            }
                        } catch (NullPointerException e) {

                        }
                    }
                }

                @Override
                public void onMarkerReached(AudioRecord recorder) {
                    // NOT USED
                }
            }, recordingHandler);

            // One read right after starting takes the first block from the recorder before the
            // callbacks begin.
            mAudioRecorder.startRecording();
            mAudioRecorder.read(audioData, 0, mAudioBufSize);
        } else {
            // When the recorder did not initialise, audio is turned off in the settings object for
            // this run and the recorder is released.
            cameraSettings.isAudioDisabled = true;
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    /**
     * Consumer of frames registered with the encoder through addFrameCallBack. AddFrame keeps a 5
     * s pre-event buffer, assembles motion clips and writes recording segments; AddRawFrame and
     * AddRawAudioFrame queue frames that the RawFrameProcessor thread sends to the viewer. The
     * sender thread starts in the constructor and runs until close.
     */
    public class ProcessFrame {
        ProcessFrame() {
            mRawFrameProcessor.start();
        }

        /**
         * Takes one frame: the pre-event buffer keeps the frames of the last 5,000 ms by mCurTime,
         * so a clip starts about five seconds before the motion. Event handling runs first, then
         * recording; both store the same array reference without copying.
         */
        public void AddFrame(byte[] frame) {
            mLatencyBuf.add(new LatencyBuf(mCurTime, frame));
            while (!mLatencyBuf.isEmpty() && mCurTime - mLatencyBuf.get(0).ts > 5000) {
                mLatencyBuf.removeFirst();
            }
            if (mMotionEvent) {
                // Opening a clip: the siren starts looping, the clip is named by the current date
                // and time, the viewer gets m-<name> or the name is queued for later, the
                // pre-event frames, this one included, seed the clip, and the motion alert runs on
                // an IO thread so uploads and pushes do not stall frame handling.
                if (mEventStartTime == 0) {
                    if (cameraSettings.isPlaySiren) {
                        mSirenPlayerId = mSirenPlayer.play(mSirenSoundId, 0.99f, 0.99f, 0, -1, 1.0f);
                    }
                    mEventStartTime = mCurTime;
                    extension = 1;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    mEventName = sdf.format(new Date());
                    mEventDescription = motionDescription;
                    if (mIsUserAvailable) {
                        try {
                            comManager.sendMsg("m-" + mEventName, null);
                        } catch (NullPointerException e) {
                        }
                    } else {
                        synchronized (mEventArray) {
                            mEventArray.add(mEventName);
                        }
                    }

                    for (LatencyBuf i : mLatencyBuf) {
                        mEventBuf.add(i.buf);
                    }
                    // The integer from sendMotionAlert is ignored; the subscription exists to
                    // start the work.
                    Observable.fromCallable(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return sendMotionAlert(mEventName);
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer result) throws Exception {
                                    return;
                                }
                            });
                } else {
                    // The clip is checked at the end of each 15 s window. Past extension × 15 s it
                    // closes when history indices 0 to 4 are all false or the fifth window is
                    // reached; otherwise the window count grows. Windows end at 15, 30, 45, 60 and
                    // 75 s, so a clip runs at most about 75 s past its start plus the pre-event
                    // part.
                    if (mCurTime - mEventStartTime > extension * TIMER_15_SEC) {
                        mEventBuf.add(frame);
                        int totalext = 0;
                        if (mMotionDetected[0])
                            totalext++;
                        if (mMotionDetected[1])
                            totalext++;
                        if (mMotionDetected[2])
                            totalext++;
                        if (mMotionDetected[3])
                            totalext++;

                        if ((totalext == 0 && !mMotionDetected[4]) || extension == 5) {
                            mMotionEvent = false;
                            mEventStartTime = 0;
                            stopSirenPlayer();
                            int l = 0;
                            // The buffered frames are joined into one array sized by a first pass
                            // and filled by a second, then written as a single .mp4 and queued for
                            // upload with the event description.
                            for (byte[] di : mEventBuf) {
                                l += di.length;
                            }
                            eventBuf = new byte[l];
                            l = 0;
                            for (byte[] di : mEventBuf) {
                                System.arraycopy(di, 0, eventBuf, l, di.length);
                                l += di.length;
                            }
                            mEventBuf.clear();
                            try {
                                File pFile;
                                // With external storage allowed, the file goes under the app
                                // folder on the SD card or the shared storage root; otherwise
                                // under the app's private files directory. A FileNotFoundException
                                // is logged and the clip is not saved.
                                if (appPrefs.getIsWriteExternalStorage()) {
                                    pFile = new File(cameraSettings.isSaveToSDCard ? externalSdCard : Environment.getExternalStorageDirectory(),
                                            "/WardenCam/" + EVENT_FOLDER + "/event_" + mEventName + " " + CameraName + ".mp4");
                                } else {
                                    File parentDir = getFilesDir();
                                    pFile = new File(parentDir, EVENT_FOLDER + "/event_" + mEventName + " " + CameraName + ".mp4");
                                }

                                FileOutputStream pStream = new FileOutputStream(pFile);
                                try {
                                    pStream.write(eventBuf);
                                    eventBuf = null;
                                    if (mFileUpload != null) {
                                        mFileUpload.addNewUploadInfo(CamService.EVENT_DIR, mEventDescription, pFile);
                                    }
                                } finally {
                                    pStream.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (extension != 5)
                                extension++;
                        }
                    } else {
                        mEventBuf.add(frame);
                    }
                }
            } else {
                // mMotionEvent was cleared by disarming while a clip was open, so the partial clip
                // is saved the same way as a finished one.
                if (mEventStartTime != 0) {
                    stopSirenPlayer();
                    mEventStartTime = 0;
                    int l = 0;
                    for (byte[] di : mEventBuf) {
                        l += di.length;
                    }
                    LogManager.d(CS, "size = " + l);
                    eventBuf = new byte[l];
                    l = 0;
                    for (byte[] di : mEventBuf) {
                        System.arraycopy(di, 0, eventBuf, l, di.length);
                        l += di.length;
                    }
                    mEventBuf.clear();
                    try {
                        File pFile;
                        if (appPrefs.getIsWriteExternalStorage()) {
                            pFile = new File(cameraSettings.isSaveToSDCard ? externalSdCard : Environment.getExternalStorageDirectory(),
                                    "/WardenCam/" + EVENT_FOLDER + "/event_" + mEventName + " " + CameraName + ".mp4");
                        } else {
                            File parentDir = getFilesDir();
                            pFile = new File(parentDir, EVENT_FOLDER + "/event_" + mEventName + " " + CameraName + ".mp4");
                        }
                        FileOutputStream pStream = new FileOutputStream(pFile);
                        try {
                            pStream.write(eventBuf);
                            eventBuf = null;
                            if (mFileUpload != null) {
                                mFileUpload.addNewUploadInfo(CamService.EVENT_DIR, mEventDescription, pFile);
                            }
                        } finally {
                            pStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Recording path. While external storage is mounted, frames go to the open segment;
            // past 5,242,880 bytes the segment is closed and queued, or deleted when no uploader
            // exists, and a new file opened. With no stream open, the frame opens a new file and
            // is not written itself.
            if (mEnableRecording) {
                if (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState())) {
                    if (LogStream != null) {
                        try {
                            LogStream.write(frame);
                            if (LogFile.length() > MAX_LOG_FILE_SIZE) {
                                LogStream.close();
                                if (mFileUpload != null) {
                                    mFileUpload.addNewUploadInfo(CamService.LOG_DIR, null, LogFile);
                                } else {
                                    LogFile.delete();
                                }
                                createLogFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else
                        createLogFile();
                }
            } else {
                // After recording is switched off, the segment is closed and queued once it
                // exceeds 102,400 bytes; below that frames keep going in, and the 5 MB rollover
                // still applies.
                if (LogStream != null) {
                    if (LogFile.length() > MIN_LOG_FILE_SIZE) {
                        try {
                            LogStream.close();
                            LogStream = null;
                            if (mFileUpload != null) {
                                mFileUpload.addNewUploadInfo(CamService.LOG_DIR, null, LogFile);
                            } else {
                                LogFile.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            LogStream.write(frame);
                            if (LogFile.length() > MAX_LOG_FILE_SIZE) {
                                LogStream.close();
                                if (mFileUpload != null) {
                                    mFileUpload.addNewUploadInfo(CamService.LOG_DIR, null, LogFile);
                                } else {
                                    LogFile.delete();
                                }
                                createLogFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Queues a video frame for the sender with its wall-clock arrival time, used to expire it
         * after 1.5 s, and the encoder pts; the list lock keeps the list stable while the retry
         * handler walks it.
         */
        public void AddRawFrame(byte[] frame, long pts) {
            synchronized (mRawFrameArray) {
                mRawFrameArray.add(new FrameBuf(System.currentTimeMillis(), pts, frame));
            }
        }

        /**
         * Audio frames carry pts -1, which selects the a- prefix and leaves them unnumbered.
         */
        public void AddRawAudioFrame(byte[] frame) {
            synchronized (mRawFrameArray) {
                mRawFrameArray.add(new FrameBuf(System.currentTimeMillis(), -1, frame));
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        /**
         * Stops the sender thread after its current pass; the thread then clears the queue.
         */
        public void close() {
            LogManager.d(CS, "ProcessFrame close");
            stopped = true;
        }

        /**
         * Frames waiting to go to the viewer, oldest first; sent entries stay about 1.5 s so retry
         * requests can still find them.
         */
        private List<FrameBuf> mRawFrameArray = Collections.synchronizedList(new ArrayList<FrameBuf>());
        private RawFrameProcessor mRawFrameProcessor = new RawFrameProcessor();
        /**
         * Joined clip being written; cleared after the write.
         */
        private byte[] eventBuf;
        /**
         * Frames of the open clip, in arrival order.
         */
        private ArrayList<byte[]> mEventBuf = new ArrayList<byte[]>();
        /**
         * Number of the open clip's current 15 s window, from 1 to 5.
         */
        private int extension = 0;
        /**
         * Pre-event buffer of the last five seconds of frames.
         */
        private LinkedList<LatencyBuf> mLatencyBuf = new LinkedList<LatencyBuf>();
        /**
         * mCurTime when the open clip began; 0 means no clip is open.
         */
        private long mEventStartTime = 0;
        private String mEventName = null;
        private String mEventDescription = "";
        private boolean stopped = false;
        /**
         * Segment size in bytes for peer sends and retry replies.
         */
        private int mFrameSizeLimit = 1200;

        /**
         * Sender loop: takes the oldest unsent frame, sends it to the viewer in the form the link
         * status allows, runs battery, preview and connectivity checks off mCurTime, and expires
         * old entries; passes with nothing to send sleep 10 ms.
         */
        private class RawFrameProcessor extends Thread {
            /**
             * Periods in milliseconds: battery report every 120 s, preview image every 60 s,
             * connectivity ping every 10 s.
             */
            private final int battTimer = 120000;
            private long checkBattTimer = 0;
            private final int previewTimer = 60000;
            private final int pingServerTime = 10000;
            private long pingServerTimer = 0;

            @Override
            public void run() {
                while (!stopped) {
                    int index = -1;
                    for (int i = 0; i < mRawFrameArray.size(); i++) {
                        if (mRawFrameArray.get(i).fresh) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        mRawFrameArray.get(index).fresh = false;
                        try {
                            // Streaming needs a viewer that is connected and not in the
                            // background, and a nonzero link status. Status -1 falls back to
                            // whole-frame sendFrame messages; other values split the frame into
                            // 1,200-byte segments for sendP2p.
                            if (mIsUserAvailable && comManager.getP2PComStatus() != 0 && !mIsUserRunningBackground) {
                                if (comManager.getP2PComStatus() != -1) {
                                    // The part count is length / 1200 + 1. A 3,000-byte video
                                    // frame numbered 7 goes out as three parts prefixed p7:0_3-,
                                    // p7:1_3- and p7:2_3-, carrying 1,200, 1,200 and 600 bytes.
                                    int noParts = mRawFrameArray.get(index).getData().length / mFrameSizeLimit + 1;
                                    if (mRawFrameArray.get(index).pts != -1) {
                                        mImageCounter++;
                                        mRawFrameArray.get(index).index = mImageCounter;
                                    }
                                    int curState = 0;
                                    int curIndex = 0;
                                    byte [] sendBuf;
                                    String prefix;
                                    do {
                                        if (mRawFrameArray.get(index).pts != -1)
                                            prefix = "p" + mImageCounter + ":" + curState + "_" + noParts + "-";
                                        else
                                            prefix = "a-";
                                        if (mRawFrameArray.get(index).getData().length - curIndex < mFrameSizeLimit) {
                                            sendBuf = new byte[prefix.length() + mRawFrameArray.get(index).getData().length - curIndex];
                                            byte[] prefixBuf = prefix.getBytes();
                                            System.arraycopy(prefixBuf, 0, sendBuf, 0, prefixBuf.length);
                                            System.arraycopy(mRawFrameArray.get(index).getData(), curIndex, sendBuf, prefixBuf.length, mRawFrameArray.get(index).getData().length - curIndex);
                                            // With link status 6 the segment is sent without its
                                            // text prefix.
                                            if (comManager.getP2PComStatus() != 6) {
                                                comManager.sendP2p(sendBuf);
                                            } else {
                                                sendBuf = new byte[mRawFrameArray.get(index).getData().length - curIndex];
                                                System.arraycopy(mRawFrameArray.get(index).getData(), curIndex, sendBuf, 0, mRawFrameArray.get(index).getData().length - curIndex);
                                                comManager.sendP2p(sendBuf);
                                            }
                                            curIndex = mRawFrameArray.get(index).getData().length;
                                        } else {
                                            sendBuf = new byte[prefix.length() + mFrameSizeLimit];
                                            byte[] prefixBuf = prefix.getBytes();
                                            System.arraycopy(prefixBuf, 0, sendBuf, 0, prefixBuf.length);
                                            System.arraycopy(mRawFrameArray.get(index).getData(), curIndex, sendBuf, prefixBuf.length, mFrameSizeLimit);
                                            if (comManager.getP2PComStatus() != 6) {
                                                comManager.sendP2p(sendBuf);
                                            } else {
                                                sendBuf = new byte[mFrameSizeLimit];
                                                System.arraycopy(mRawFrameArray.get(index).getData(), curIndex, sendBuf, 0, mFrameSizeLimit);
                                                comManager.sendP2p(sendBuf);
                                            }
                                            curIndex = curIndex + mFrameSizeLimit;
                                        }
                                        curState++;
                                    } while (curIndex < mRawFrameArray.get(index).getData().length);
                                } else {
                                    if (mRawFrameArray.get(index).pts != -1) {
                                        comManager.sendFrame("p" + mXMPPImageCount + "-", mRawFrameArray.get(index).getData(), 0);
                                        mXMPPImageCount++;
                                    } else {
                                        comManager.sendFrame("a-", mRawFrameArray.get(index).getData(), 0);
                                        mXMPPImageCount++;
                                    }
                                }
                                // The battery report goes out when the frame counter is 1, right
                                // after a viewer connects, and then every 120 s.
                                if (mImageCounter == 1) {
                                    checkBattTimer = mCurTime;
                                    checkBatteryLevel();
                                }
                                if (mCurTime - checkBattTimer > battTimer) {
                                    checkBatteryLevel();
                                    checkBattTimer = mCurTime;
                                }
                            }

                            // Preview images go out every 60 s while a viewer is connected;
                            // sendImagePreview resets the timer itself.
                            if (mIsUserAvailable && mCurTime - sendPreviewTimer > previewTimer) {
                                sendImagePreview();
                            }
                            // The check runs on a new thread so a slow network test does not hold
                            // the sender. After ten failed checks in a row, reconnect is called,
                            // and again on each further failure until a check succeeds.
                            if (mCurTime - pingServerTimer > pingServerTime) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            if (!comManager.isOnline(false)) {
                                                mPingFailedCounter++;
                                                if (mPingFailedCounter >= 10) {
                                                    comManager.reconnect();
                                                }
                                            } else {
                                                LogManager.d(CS, "xmpp seems to be ok");
                                                mPingFailedCounter = 0;
                                            }
                                        } catch (NullPointerException e) {
                                        }
                                    }
                                }
                                ).start();
                                pingServerTimer = mCurTime;
                            }
                        } catch (NullPointerException e) {
                        }

                        // Entries older than 1,500 ms relative to mCurTime are removed from the
                        // head whether sent or not, which bounds both the backlog and the retry
                        // window.
                        while (mRawFrameArray.size() > 0 && mCurTime - mRawFrameArray.get(0).ts > 1500) {
                            synchronized (mRawFrameArray) {
                                mRawFrameArray.remove(0);
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleared on stop so the retry handler finds nothing left.
                mRawFrameArray.clear();
            }
        }

        /**
         * Frame reference with the mCurTime it arrived at, held in the pre-event buffer.
         */
        private class LatencyBuf {
            public long ts;
            public byte[] buf;

            LatencyBuf(long x, byte[] y) {
                ts = x;
                buf = y;
            }
        }

        /**
         * A queued frame: fresh until the sender picks it up, ts its wall-clock arrival time, pts
         * -1 for audio, and index the frame number given when sent, 0 for audio and for frames not
         * sent over the segmented path.
         */
        private class FrameBuf {
            public boolean fresh = true;
            public long ts;
            public long pts;
            public byte[] buf;
            public long index;

            FrameBuf(long x, long p, byte[] y) {
                ts = x;
                pts = p;
                buf = y;
            }

            FrameBuf(long x, byte[] y) {
                ts = x;
                buf = y;
            }

            public byte[] getData() {
                return buf;
            }

            /**
             * Copy of segment i of the frame, or null when i is past the end. For 3,000 bytes, i =
             * 2 gives the last 600 bytes and i = 3 gives null, since 3,000 is not above 3,600.
             */
            public byte[] getData(int i) {
                if (buf.length > mFrameSizeLimit * i) {
                    byte[] d;
                    if (buf.length > (i + 1) * mFrameSizeLimit) {
                        d = new byte[mFrameSizeLimit];
                        System.arraycopy(buf, i * mFrameSizeLimit, d, 0, mFrameSizeLimit);
                    } else {
                        d = new byte[buf.length - i * mFrameSizeLimit];
                        System.arraycopy(buf, i * mFrameSizeLimit, d, 0, buf.length - i * mFrameSizeLimit);
                    }
                    return d;
                } else {
                    return null;
                }
            }

            /**
             * Same count the sender uses: length / 1200 + 1, so 3 for a 3,000-byte frame.
             */
            public int getTotalSegs() {
                return buf.length / mFrameSizeLimit + 1;
            }
        }
    }

    /**
     * Opens a new segment file named by the current date, time and camera name, placed like event
     * clips but under the log folder. If the file cannot be opened, LogStream stays null and
     * AddFrame tries again on a later frame while recording is on.
     */
    private void createLogFile() {
        try {
            if(appPrefs.getIsWriteExternalStorage()) {
                LogFile = new File(cameraSettings.isSaveToSDCard ? externalSdCard : Environment.getExternalStorageDirectory(),
                        "/WardenCam/" + LOG_FOLDER + "/" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + " " + CameraName + ".mp4");
            } else {
                File parentDir = getFilesDir();
                LogFile = new File(parentDir,
                        LOG_FOLDER + "/" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + " " + CameraName + ".mp4");
            }
            LogStream = new FileOutputStream(LogFile);
        } catch (FileNotFoundException e) {
            LogStream = null;
        }
    }

    /**
     * Runs on an RxJava IO thread when a clip opens. It JPEG-encodes the latest preview frame at
     * quality 50, queues it for email when enabled, uploads it as the event snapshot to Dropbox or
     * the Drive notification folder, and sends a push to the paired viewer that refers to that
     * upload. The returned 0 is not used.
     */
    private int sendMotionAlert(String eventName) {
        LogManager.d(CS, "sendMotionAlert");
        YuvImage yuvimage = new YuvImage(mFrameData, ImageFormat.NV21, imageWidth, imageHeight, null);
        Rect rect = new Rect(0, 0, imageWidth, imageHeight);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(rect, 50, baos);
        byte[] cap = baos.toByteArray();

        Bitmap mBitmap = BitmapFactory.decodeByteArray(cap, 0, cap.length);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curDT = timeFormat.format(new Date());

        // The email carries the local date and time in the device's own format.
        if(cameraSettings.isEmailAlert) {
            mEmailAlert.addEmailEvent(new AlertWithImage(DateFormat.getDateFormat(getApplicationContext()).format(new Date()) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(new Date()), cap));
        }

        Metadata dMeta = null;
        com.google.api.services.drive.model.File file = null;
        InputStream in = new ByteArrayInputStream(cap);
        // Dropbox is used when a client exists and it is the chosen provider; otherwise Drive is
        // tried, and only once UploadFile has found the notification folder. OVERWRITE replaces a
        // snapshot of the same name.
        if (DropboxClientFactory.getClient() != null && appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX) {
            try {
                dMeta = DropboxClientFactory.getClient().files().uploadBuilder(NOTIFICATION_DIR + eventName + " " + CameraName + ".jpg")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                LogManager.e(CS, "dropbox upload notification pic failed...", e);
            }
        } else {
            if (userAuth.getGoogleDriveAPI() != null) {
                if (notificationFolder != null) {
                    try {
                        file = new com.google.api.services.drive.model.File();
                        file.setTitle(eventName + " " + CameraName + ".jpg");
                        file.setResourceKey(eventName);
                        file.setMimeType("image/jpeg");
                        file.setParents(
                                Arrays.asList(new ParentReference().setId(notificationFolder.getId())));

                        // The Drive insert uploads from a file, so the JPEG is written to the
                        // local notification folder first and deleted after the insert; on an
                        // error file is nulled, so the push carries no Drive reference.
                        FileOutputStream pStream;
                        File pFile;
                        if(appPrefs.getIsWriteExternalStorage()) {
                            pFile = new File(cameraSettings.isSaveToSDCard ? externalSdCard : Environment.getExternalStorageDirectory(),
                                    "/WardenCam/" + NOTIFICATION_FOLDER + "/" + eventName + " " + CameraName + ".jpg");
                        } else {
                            File parentDir = getFilesDir();
                            pFile = new File(parentDir,
                                    NOTIFICATION_FOLDER + "/" + eventName + " " + CameraName + ".jpg");
                        }
                        pStream = new FileOutputStream(pFile);
                        try {
                            pStream.write(cap);
                        } finally {
                            pStream.close();
                        }
                        FileContent contents = new FileContent("image/jpeg", pFile);
                        file = userAuth.getGoogleDriveAPI().files().insert(file, contents).execute();
                        pFile.delete();
                    } catch (IOException e) {
                        LogManager.e(CS, e.toString() + ": image failed to upload Google drive", e);
                        file = null;
                    } catch(NullPointerException e) {
                        LogManager.e(CS, e.toString() + ": image failed to upload Google drive", e);
                        file = null;
                    } catch(Exception e) {
                        LogManager.e(CS, e.toString() + ": image failed to upload Google drive", e);
                        file = null;
                    }
                }
            }
        }
        // A push goes out only when a viewer token is known. An "ios:" token gets title and time
        // text; others also get a base64 128 × 128 JPEG thumbnail at quality 20, a reference to
        // the upload, "1:" plus the Dropbox path or "0:" plus the Drive ID, empty if the upload
        // failed, and this device's own FCM token after '#'.
        if (!matchGcmRegid.isEmpty()) {
            if(matchGcmRegid.substring(0, 4).equals("ios:")) {
                String message = CameraName + ": " + String.format(getString(R.string.time), curDT);
                sendFcmMessage(getString(R.string.email_subject), message, "","");
            } else {
                String pAddon = "";
                Bitmap mb = Bitmap.createScaledBitmap(mBitmap, 128, 128, true);
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                mb.compress(Bitmap.CompressFormat.JPEG, 20, baos1);
                byte[] thumb = baos1.toByteArray();
                String thumbMsg = Base64.encode(thumb);

                if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX) {
                    if (dMeta != null) {
                        pAddon = "1:" + dMeta.getPathDisplay();
                    }
                } else {
                    if (file != null) {
                        pAddon = "0:" + file.getId();
                    }
                }

                String message = CameraName + ": " + String.format(getString(R.string.time), curDT) + "#" + appPrefs.getFcmToken();
                sendFcmMessage(getString(R.string.email_subject), message, pAddon, thumbMsg);
            }
        }
        return 0;
    }

    /**
     * Sends one push to the paired viewer: for "ios:" tokens the prefix is stripped and the last
     * argument is true, other tokens go as stored with false.
     */
    private void sendFcmMessage(String title, String text, String pathinfo, String thumbMsg) {
        if(matchGcmRegid.substring(0, 4).equals("ios:")) {
            String []toNotify = {matchGcmRegid.substring(4)};
            FirebaseMessageSender.getInstance(userAuth).sendMessage(Arrays.asList(toNotify),
                    title, text, pathinfo, thumbMsg, "", true);
        } else {
            String []toNotify = {matchGcmRegid};
            FirebaseMessageSender.getInstance(userAuth).sendMessage(
                    Arrays.asList(toNotify), title, text, pathinfo, thumbMsg, "", false);
        }
        LogManager.d(CS, "sendFcmMessage done");
    }

    /**
     * Sends a still of the latest frame when comManager reports an online viewer. The timer is
     * reset before the work, so a failure still waits a full period. A viewer in the background
     * gets a 256-pixel-wide JPEG at quality 80 through comManager, and a known push token gets a
     * 128-pixel-wide JPEG at quality 40 as a Live View push. Heights keep the aspect ratio: 640 ×
     * 480 gives 256 × 192 and 128 × 96.
     */
    private void sendImagePreview() {
        if (comManager != null && comManager.getOnlineViewer() != null && mFrameData != null) {
            sendPreviewTimer = mCurTime;
            LogManager.d(CS, "sendImagePreview");
            try {
                YuvImage yuvimage = new YuvImage(mFrameData, ImageFormat.NV21, imageWidth, imageHeight, null);
                Rect rect = new Rect(0, 0, imageWidth, imageHeight);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] cap = null;
                if (yuvimage.compressToJpeg(rect, 50, baos)) {
                    cap = baos.toByteArray();
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inTempStorage = new byte[32 * 1024];
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                if (mIsUserRunningBackground) {
                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    Bitmap mBitmap = BitmapFactory.decodeByteArray(cap, 0, cap.length, opts);
                    Bitmap mb = Bitmap.createScaledBitmap(mBitmap, 256, 256 * imageHeight / imageWidth, true);
                    mb.compress(Bitmap.CompressFormat.JPEG, 80, baos2);
                    comManager.sendFrame("jpg" + baos2.toByteArray().length + "-", baos2.toByteArray(), 2);
                }
                if (!matchGcmRegid.isEmpty()) {
                    Bitmap mb = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(cap, 0, cap.length, opts), 128, 128 * imageHeight / imageWidth, true);
                    mb.compress(Bitmap.CompressFormat.JPEG, 40, baos1);

                    String preview = Base64.encode(baos1.toByteArray());
                    sendFcmMessage("Live View", CameraName+":"+comManager.getSelfId(), "", preview);
                }
            } catch (Exception eb) {
                eb.printStackTrace();
            } catch (OutOfMemoryError ofe) {
                ofe.printStackTrace();
            }
        }
    }

    /**
     * Ends the 5 s pause after an image change: it runs on the Timer thread but posts the re-arm
     * to the image thread so it lands between frames.
     */
    private class InhibitAlarmTask extends TimerTask {
        @Override
        public void run() {

            imageHandler.post(new Runnable() {
                public void run() {
                    mInhibitAlarmTimer = null;
                    mIsArmed = true;
                    LogManager.d(CS, "InhibitAlarmTask");
                }
            });
        }
    }

    /**
     * An hour after a manual night-mode command, clears the override so automatic switching
     * resumes; it sets the fields directly from the timer thread.
     */
    private class NightModeTask extends TimerTask {
        @Override
        public void run() {
            mNightModeTimer = null;
            nvModeOverride = false;
        }
    }

    /**
     * Handles commands and link events from comManager on the thread comManager calls it on.
     * Changes that need the camera stopped are posted to the image thread, which calls
     * stopService, nulls the shared camera and asks CamView to rebuild the preview with
     * MSG_RESTART_SURFACE, MSG_REDUCE_KBPS or MSG_REVERSE_CAMERA.
     */
    public class CameraEventListener implements EventListener {
        @Override
        public void handleCommEvents(int eventLabel, final String msg,
                                     byte[] data) {
            String gridMask = appPrefs.getGridMask();

            switch (eventLabel) {
                // Connection loss refreshes the notification icon.
                case ComManager.EVENT_CONNECTION_CLOSED:
                    showNotification(false);
                    break;

                // A viewer connected. After a 500 ms pause on the calling thread it gets the frame
                // size and audio rate as s-<w>,<h>:<rate>, then one status line: armed with a full
                // mask, light off, day mode, not recording and zoom 2 give c-s1;l0;n0;r0;zm2;, and
                // a disarmed camera sends both s0 and mdz0: with the mask.
                case ComManager.EVENT_MATCH_AVAILABLE:
                    LogManager.d(CS, "User is available");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    comManager.sendMsg("s-" + imageWidth + "," + imageHeight + ":" + cameraSettings.audioSampleRate, null);
                    StringBuilder requestBuilder = new StringBuilder();
                    requestBuilder.append("c-");
                    if (mIsArmed) {
                        if (gridMask.equals("111111111111111111111111111111111111111111111111111111111111")) {
                            requestBuilder.append("s1;");
                        } else {
                            requestBuilder.append("mdz:" + gridMask + ";");
                        }
                    } else {
                        requestBuilder.append("s0;");
                        requestBuilder.append("mdz0:" + gridMask + ";");
                    }
                    if (CamView.isLightOn) {
                        requestBuilder.append("l1;");
                    } else {
                        requestBuilder.append("l0;");
                    }
                    if (mNVMode) {
                        requestBuilder.append("n1;");
                    } else {
                        requestBuilder.append("n0;");
                    }
                    if (mEnableRecording) {
                        requestBuilder.append("r1;");
                    } else {
                        requestBuilder.append("r0;");
                    }
                    if (CamView.zoomSetting >= 0) {
                        requestBuilder.append(String.format("zm%d;", CamView.zoomSetting));
                    } else {
                        requestBuilder.append(String.format("zm0;", CamView.zoomSetting));
                    }
                    comManager.sendMsg(requestBuilder.toString(), null);

                    // The settings string follows, then any missed event names held in
                    // mEventArray.
                    String settingstr = appPrefs.convertSettingsToString();
                    comManager.sendMsg("set-" + settingstr, null);
                    synchronized (mEventArray) {
                        if (mEventArray.size() < 2) {
                            while (mEventArray.size() > 0) {
                                comManager.sendMsg("m-" + mEventArray.get(0), null);
                                mEventArray.remove(0);
                            }
                        } else
                            mEventArray.clear();
                    }
                    // Counters restart so the new viewer's frames are numbered from 1, which also
                    // triggers an immediate battery report.
                    mIsUserRunningBackground = false;
                    mIsUserAvailable = true;
                    sendPreviewTimer = 0;
                    mImageCounter = 0;
                    mXMPPImageCount = 0;
                    // A closed camera makes CamView come forward. If the screen went off less than
                    // a second ago, the camera is released and reopened through CamView, with
                    // closeCameraAtScreenOff set.
                    if (((MyApplication) getApplication()).appComponents.camera == null) {
                        camViewListener.handleMessage(MSG_BRING_TO_FOREGROUND, 0);
                    } else {
                        if (mCurTime > CamView.screenOffTime + 1000 || CamView.screenOffTime == 0) {

                        } else {
                            releaseCamera();
                            camViewListener.handleMessage(MSG_BRING_TO_FOREGROUND, 0);
                            CamView.closeCameraAtScreenOff = true;
                        }
                    }
                    break;
                // Viewer left: streaming and status messages stop, and a reduced-resolution
                // session is restarted at full resolution on the image thread.
                case ComManager.EVENT_MATCH_UNAVAILABLE:
                    mIsUserAvailable = false;
                    mIsUserRunningBackground = true;
                    if (isReducedResolution) {
                        imageHandler.post(new Runnable() {
                            public void run() {
                                if (((MyApplication) getApplication()).appComponents.camera != null) {
                                    isReducedResolution = false;
                                    stopService();
                                    ((MyApplication) getApplication()).appComponents.camera = null;
                                    camViewListener.handleMessage(MSG_REDUCE_KBPS, 0);
                                }
                            }
                        });
                    }
                    break;

                case ComManager.EVENT_SURVEILLANCE:
                    // Plain arming sets the mask to all 60 cells; the thresholds drop the cells /
                    // 60 factor, which is 1 for a full mask, so they equal the masked formula.
                    if (msg.equals("s1") && mIsArmed == false) {
                        gridMask = "111111111111111111111111111111111111111111111111111111111111";
                        appPrefs.setGridMask(gridMask);
                        mThresholdLow = ((double) (imageWidth * imageHeight / 4)) * cameraSettings.motionDetectionSensitivity.low;
                        mThresholdHigh = ((double) (imageWidth * imageHeight / 4)) * cameraSettings.motionDetectionSensitivity.high;
                        mIsArmed = true;
                        camViewListener.handleMessage(MSG_SURVEILLANCE, 1);
                    } else if (msg.equals("s0")) {
                        // Disarming runs in two posted steps: the first acts only when a re-arm
                        // timer is pending, cancelling it and resetting detection before telling
                        // CamView; the second, when armed, clears the flag and resets history,
                        // event and background, and CamView is told again.
                        imageHandler.post(new Runnable() {
                            public void run() {
                                if (mInhibitAlarmTimer != null) {
                                    mInhibitAlarmTimer.cancel();
                                    mInhibitAlarmTimer.purge();
                                    mInhibitAlarmTimer = null;
                                    mMotionDetected[4] = false;
                                    mMotionDetected[3] = false;
                                    mMotionDetected[2] = false;
                                    mMotionDetected[1] = false;
                                    mMotionDetected[0] = false;
                                    mMotionEvent = false;
                                    invalidBackground = true;
                                    stopSirenPlayer();
                                }
                                camViewListener.handleMessage(MSG_SURVEILLANCE, 0);
                            }
                        });
                        if (mIsArmed) {
                            imageHandler.post(new Runnable() {
                                public void run() {
                                    mIsArmed = false;
                                    mMotionDetected[4] = false;
                                    mMotionDetected[3] = false;
                                    mMotionDetected[2] = false;
                                    mMotionDetected[1] = false;
                                    mMotionDetected[0] = false;
                                    mMotionEvent = false;
                                    invalidBackground = true;
                                    stopSirenPlayer();
                                }
                            });
                            camViewListener.handleMessage(MSG_SURVEILLANCE, 0);
                            if (msg.equals("s0_push") && !mIsUserRunningBackground && mIsUserAvailable) {
                                if (comManager != null)
                                    comManager.sendMsg("c-s0", null);
                            }
                        }
                    }
                    break;

                case ComManager.EVENT_MOTION_DETECTION_WITH_MASK:
                    // Masked arming: the text after the first colon is the 60-character mask of
                    // '1' and '0' cells. With 15 cells on, the thresholds are a quarter of the
                    // full-frame values.
                    if (msg.contains("mdz:") && mIsArmed == false) {
                        gridMask = msg.substring(msg.indexOf(":") + 1);
                        appPrefs.setGridMask(gridMask);
                        char [] curMask = gridMask.toCharArray();
                        int curMaskLimit = 0;
                        for (char aCurMask : curMask) {
                            if (aCurMask == '1') {
                                curMaskLimit++;
                            }
                        }
                        mThresholdLow = ((double) (imageWidth * imageHeight / 4)) * cameraSettings.motionDetectionSensitivity.low * (double) curMaskLimit / 60.0;
                        mThresholdHigh = ((double) (imageWidth * imageHeight / 4)) * cameraSettings.motionDetectionSensitivity.high * (double) curMaskLimit / 60.0;
                        mIsArmed = true;
                        camViewListener.handleMessage(MSG_SURVEILLANCE, 1);
                    }
                    break;

                case ComManager.EVENT_UDPCONNECTION:
                    // "-1" marks a UDP failure; if WebRTC is not connected, the service is ready
                    // and a high-rate mode is in use, the camera restarts at reduced resolution.
                    // The readiness check keeps this from firing during a restart.
                    if (msg.compareTo("-1") == 0) {
                        imageHandler.post(new Runnable() {
                            public void run() {
                                if (((MyApplication) getApplication()).appComponents.camera != null && comManager.isWebrtcConnected() == false && isReducedResolution == false && isCameraServiceReady && (cameraSettings.isHighQuality || CamView.isHighKbpsSettings == true)) {
                                    isReducedResolution = true;
                                    stopService();
                                    ((MyApplication) getApplication()).appComponents.camera = null;
                                    camViewListener.handleMessage(MSG_REDUCE_KBPS, 0);
                                }
                            }

                        });
                    }
                    break;

                // Restart request: the camera is stopped on the image thread and CamView rebuilds
                // the surface.
                case ComManager.EVENT_RESTART_CAMERA:
                    imageHandler.post(new Runnable() {
                        public void run() {
                            if (((MyApplication) getApplication()).appComponents.camera != null) {
                                stopService();
                                ((MyApplication) getApplication()).appComponents.camera = null;
                                camViewListener.handleMessage(MSG_RESTART_SURFACE, 0);
                            }
                        }
                    });
                    break;

                case ComManager.EVENT_USER_BACKGROUND:
                    // viewer app went to background (h1) or came back (h0)
                    if (msg.contains("h1") && !mIsUserRunningBackground) {
                        mIsUserRunningBackground = true;
                    } else if (msg.contains("h0")) {
                        // Coming back resends arming, light, night and recording state as separate
                        // messages, since status changes are not sent while the viewer is in the
                        // background.
                        if (mIsUserRunningBackground) {
                            mIsUserRunningBackground = false;
                            if (mIsArmed) {
                                comManager.sendMsg("c-s1", null);
                            } else {
                                comManager.sendMsg("c-s0", null);
                            }
                            if (CamView.isLightOn) {
                                comManager.sendMsg("c-l1", null);
                            } else {
                                comManager.sendMsg("c-l0", null);
                            }
                            if (mNVMode) {
                                comManager.sendMsg("c-n1", null);
                            } else {
                                comManager.sendMsg("c-n0", null);
                            }
                            if (mEnableRecording) {
                                comManager.sendMsg("c-r1", null);
                            } else {
                                comManager.sendMsg("c-r0", null);
                            }
                        }
                        // Same camera check as on connection: a closed camera or a screen turned
                        // off within the last second brings CamView forward.
                        if (((MyApplication) getApplication()).appComponents.camera == null) {
                            camViewListener.handleMessage(MSG_BRING_TO_FOREGROUND, 0);
                        } else if (mCurTime <= CamView.screenOffTime + 1000 && CamView.screenOffTime != 0) {
                            releaseCamera();
                            camViewListener.handleMessage(MSG_BRING_TO_FOREGROUND, 0);
                            CamView.closeCameraAtScreenOff = true;
                        }
                    }
                    break;

                case ComManager.EVENT_ZOOM_CAMERA:
                    // The zoom level follows a two-character prefix, so "zm3" sets zoom 3.
                    CamView.zoomSetting = Integer.valueOf(msg.substring(2));
                    camViewListener.handleMessage(MSG_ZOOM, 1);
                    break;

                case ComManager.EVENT_RECORDING:
                    // "r1" starts recording only when it is off, opening a segment first; any
                    // other message, including "r1" while recording, switches recording off.
                    if (msg.contains("r1") && !mEnableRecording) {
                        createLogFile();
                        mEnableRecording = true;
                        camViewListener.handleMessage(MSG_RECORDING, 1);
                    } else {
                        mEnableRecording = false;
                        camViewListener.handleMessage(MSG_RECORDING, 0);
                    }
                    break;

                case ComManager.EVENT_MANUAL_FOCUS:
                    // Manual focus runs only while disarmed, on the image thread; autoFocus
                    // failures are ignored.
                    if (!mIsArmed) {
                        imageHandler.post(new Runnable() {
                            public void run() {
                                if (((MyApplication) getApplication()).appComponents.camera != null) {
                                    try {
                                        ((MyApplication) getApplication()).appComponents.camera.autoFocus(null);
                                    } catch (RuntimeException e) {
                                    }
                                }
                            }
                        });
                    }
                    break;
                case ComManager.EVENT_CAM_UDP_RETRY: {
                    // resend frame segments: "r1-<index>:<segment>" or "r0-<index>"
                    String cmd = msg.substring(0, msg.indexOf("-"));
                    String param = msg.substring(msg.indexOf("-") + 1);
                    // "r1-42:3" resends segment 3 of frame 42 with its normal prefix. The search
                    // walks the queue while indexes do not exceed the target, since numbered
                    // frames are in ascending order; audio and unsent entries carry index 0 and do
                    // not stop it.
                    if (cmd.compareTo("r1") == 0) {
                        if (param.length() <= 0 || !param.contains(":")) {
                            break;
                        }
                        try {
                            long frameIndex = Long.parseLong(param.substring(0, param.indexOf(":")));
                            int segment = Integer.parseInt(param.substring(param.indexOf(":") + 1));
                            synchronized (mProFrame.mRawFrameArray) {
                                for (int i = 0; i < mProFrame.mRawFrameArray.size() && mProFrame.mRawFrameArray.get(i).index <= frameIndex; i++) {
                                    if (mProFrame.mRawFrameArray.get(i).index == frameIndex) {
                                        byte[] buf = mProFrame.mRawFrameArray.get(i).getData(segment);
                                        if (buf != null) {
                                            String prefix = "p" + frameIndex + ":" + segment + "_" + mProFrame.mRawFrameArray.get(i).getTotalSegs() + "-";
                                            byte[] sendBuf = new byte[prefix.length() + buf.length];
                                            byte[] prefixBuf = prefix.getBytes();
                                            System.arraycopy(prefixBuf, 0, sendBuf, 0, prefixBuf.length);
                                            System.arraycopy(buf, 0, sendBuf, prefixBuf.length, buf.length);
                                            if (comManager.getP2PComStatus() != 6)
                                                comManager.sendP2p(sendBuf);
                                            else {
                                                comManager.sendP2p(buf);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                        }
                    } else {
                        // "r0-<index>" resends each segment of the frame; parse and other errors
                        // are ignored.
                        if (cmd.compareTo("r0") != 0 || param.length() <= 0) {
                            break;
                        }
                        try {
                            long frameIndex = Integer.parseInt(param);
                            synchronized (mProFrame.mRawFrameArray) {
                                for (int i = 0; i < mProFrame.mRawFrameArray.size() && mProFrame.mRawFrameArray.get(i).index <= frameIndex; i++) {
                                    if (mProFrame.mRawFrameArray.get(i).index == frameIndex) {
                                        for (int j = 0; j < mProFrame.mRawFrameArray.get(i).getTotalSegs(); j++) {
                                            byte[] buf = mProFrame.mRawFrameArray.get(i).getData(j);
                                            if (buf != null) {
                                                String prefix = "p" + frameIndex + ":" + j + "_" + mProFrame.mRawFrameArray.get(i).getTotalSegs() + "-";
                                                byte[] sendBuf = new byte[prefix.length() + buf.length];
                                                byte[] prefixBuf = prefix.getBytes();
                                                System.arraycopy(prefixBuf, 0, sendBuf, 0, prefixBuf.length);
                                                System.arraycopy(buf, 0, sendBuf, prefixBuf.length, buf.length);
                                                if (comManager.getP2PComStatus() != 6) {
                                                    comManager.sendP2p(sendBuf);
                                                } else {
                                                    // dont send the prefix
                                                    comManager.sendP2p(buf);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                case ComManager.EVENT_CAMERA_SETTINGS:
                    // applyNewSettings returns true when the change needs a camera restart;
                    // otherwise the settings object is reloaded and missing helpers are created.
                    // In both cases CamView is asked to set up the automatic detection schedule
                    // again.
                    if (appPrefs.applyNewSettings(msg)) {
                        imageHandler.post(new Runnable() {
                            public void run() {
                                if (((MyApplication) getApplication()).appComponents.camera != null) {
                                    stopService();
                                    ((MyApplication) getApplication()).appComponents.camera = null;
                                    camViewListener.handleMessage(MSG_RESTART_SURFACE, 0);
                                }
                            }
                        });
                    } else {
                        // No need to restart service, update cameraSettings only
                        cameraSettings = appPrefs.getCameraSettings();
                        if (cameraSettings.isPlaySiren && mSirenPlayer == null) {
                            prepareSirenPlayer();
                        }
                        if (cameraSettings.isEmailAlert && mEmailAlert == null) {
                            mEmailAlert = new EmailAlert();
                            mEmailAlert.start();
                        }
                    }
                    camViewListener.handleMessage(MSG_SETUP_AUTO_DETECTION_SCHEDULE, 0);
                    break;
                case ComManager.EVENT_FLASHLIGHT:
                    // The flash changes only on devices that have one. While armed, detection is
                    // paused with the background rebuilt and a 5 s timer re-arms it, so the
                    // lighting change is taken in as the new scene.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        if (mIsArmed) {
                            if (mInhibitAlarmTimer != null) {
                                mInhibitAlarmTimer.cancel();
                                mInhibitAlarmTimer.purge();
                                mInhibitAlarmTimer = null;
                            }
                            imageHandler.post(new Runnable() {
                                public void run() {
                                    mIsArmed = false;
                                    invalidBackground = true;
                                }
                            });
                            mInhibitAlarmTimer = new Timer(true);
                            mInhibitAlarmTimer.schedule(new InhibitAlarmTask(), TIMER_5_SEC);
                        }
                        if (msg.contains("l1")) {
                            CamView.isLightOn = true;
                            camViewListener.handleMessage(MSG_FLASH_LIGHT, 1);
                        } else if (msg.contains("l0")) {
                            CamView.isLightOn = false;
                            camViewListener.handleMessage(MSG_FLASH_LIGHT, 0);
                        }
                    }
                    break;
                // Reconnection refreshes the notification icon.
                case ComManager.EVENT_RECONNECTED:
                    showNotification(true);
                    break;
                case ComManager.EVENT_REVERSE_CAMERA:
                    imageHandler.post(new Runnable() {
                        public void run() {
                            if (((MyApplication) getApplication()).appComponents.camera != null) {
                                stopService();
                                ((MyApplication) getApplication()).appComponents.camera = null;
                                camViewListener.handleMessage(MSG_REVERSE_CAMERA, 0);
                            }
                        }
                    });
                    break;
                // A TCP connection ends reduced-resolution mode by restarting the camera, but only
                // while the service is ready.
                case ComManager.EVENT_TCP_CONNECTION_ESTABLISHED:
                    imageHandler.post(new Runnable() {
                        public void run() {
                            if (((MyApplication) getApplication()).appComponents.camera != null && isReducedResolution && isCameraServiceReady) {
                                isReducedResolution = false;
                                stopService();
                                ((MyApplication) getApplication()).appComponents.camera = null;
                                camViewListener.handleMessage(MSG_REDUCE_KBPS, 0);
                            }
                        }
                    });
                    break;
                // Manual night mode uses the same 5 s pause as the flash. A real change of mode
                // sets nvModeOverride and restarts the camera so the encoder is rebuilt for it;
                // the one-hour override timer restarts on each command, even when the mode did not
                // change.
                case ComManager.EVENT_NIGHT_MODE:
                    if (mIsArmed) {
                        if (mInhibitAlarmTimer != null) {
                            mInhibitAlarmTimer.cancel();
                            mInhibitAlarmTimer.purge();
                            mInhibitAlarmTimer = null;
                        }
                        imageHandler.post(new Runnable() {
                            public void run() {
                                mIsArmed = false;
                                invalidBackground = true;
                            }
                        });
                        mInhibitAlarmTimer = new Timer(true);
                        mInhibitAlarmTimer.schedule(new InhibitAlarmTask(), TIMER_5_SEC);
                    }
                    if (msg.compareTo("n0") == 0) {
                        if (mNVMode) {
                            nvModeOverride = true;
                            mNVMode = false;
                            imageHandler.post(new Runnable() {
                                public void run() {
                                    if (((MyApplication) getApplication()).appComponents.camera != null) {
                                        stopService();
                                        ((MyApplication) getApplication()).appComponents.camera = null;
                                        camViewListener.handleMessage(MSG_RESTART_SURFACE, 0);
                                    }
                                }
                            });
                        }
                    } else if (msg.compareTo("n1") == 0) {
                        if (mNVMode == false) {
                            nvModeOverride = true;
                            mNVMode = true;
                            imageHandler.post(new Runnable() {
                                public void run() {
                                    if (((MyApplication) getApplication()).appComponents.camera != null) {
                                        stopService();
                                        ((MyApplication) getApplication()).appComponents.camera = null;
                                        camViewListener.handleMessage(MSG_RESTART_SURFACE, 0);
                                    }
                                }
                            });
                        }
                    }
                    if (mNightModeTimer != null) {
                        mNightModeTimer.cancel();
                    }
                    mNightModeTimer = new Timer(true);
                    mNightModeTimer.schedule(new NightModeTask(), 3600000);
                    break;

                // Stores the viewer's push token for sendMotionAlert and sendImagePreview.
                case ComManager.EVENT_GCMID:
                    matchGcmRegid = msg;
                    appPrefs.setMatchGcmId(matchGcmRegid);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Base period of 5,000 ms; waits use twice it, 10 s, and pauses use two fifths of twice it, 2
     * s.
     */
    private final int TIMER_5_SEC = 5000;
    /**
     * Length of one clip window, 15,000 ms.
     */
    private final int TIMER_15_SEC = 3 * TIMER_5_SEC;

    /**
     * Snapshot for an email: the formatted local date and time and the JPEG bytes.
     */
    private class AlertWithImage {
        public String eventTime;
        public byte[] eventImage;

        AlertWithImage(String evtT, byte[]evtImg) {
            eventTime = evtT;
            eventImage = evtImg;
        }
    }

    private EmailAlert mEmailAlert = null;
    /**
     * Sends queued snapshots one at a time by Gmail to the user's own address, head first. On
     * failure it waits in 10 s steps until ConnectivityReceiver reports internet, then retries the
     * same email, and after 20 failures in a row that email is dropped. With nothing queued it
     * sleeps 30 s, so stopEmailThread can take that long to end the thread.
     */
    private class EmailAlert extends Thread {
        private boolean stop = false;
        private int failedCount = 0;

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
            while (!stop) {
                if (emailEvents.size() > 0) {
                    try {
                        String curTime = " " + emailEvents.get(0).eventTime;
                        LogManager.d(CS, "send email alert" + curTime);
                        MimeMessage msg;
                        msg = GmailUtil.createEmailWithAttachment(
                                appPrefs.getUserID(), appPrefs.getUserID(),
                                getString(R.string.email_subject),
                                getString(R.string.email_body, curTime),
                                emailEvents.get(0).eventImage, curTime + ".jpg");
                        GmailUtil.sendMessage(
                                userAuth.getGmailService(), appPrefs.getUserID(),
                                msg);
                        LogManager.d(CS, "email was sent");
                        synchronized (emailEvents) {
                            emailEvents.remove(0);
                        }
                        failedCount = 0;
                    } catch (Exception e) {

                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        LogManager.e(CS, "Could not send email! " + sw.toString());
                        while (true) {
                            try {
                                Thread.sleep(TIMER_5_SEC * 2);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            if (ConnectivityReceiver.hasInternet) {
                                break;
                            }
                        }
                        failedCount++;
                        if (failedCount == 20) {
                            synchronized (emailEvents) {
                                emailEvents.remove(0);
                            }
                            failedCount = 0;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(TIMER_5_SEC * 6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        public void addEmailEvent(AlertWithImage event) {
            synchronized (emailEvents) {
                emailEvents.add(event);
            }
        }
        /**
         * Sets the stop flag and empties the queue; the thread ends after its current send or
         * sleep.
         */
        public void stopEmailThread() {
            stop = true;
            synchronized (emailEvents) {
                emailEvents.clear();
            }
        }
    }

    /**
     * dropboxPath holds EVENT_DIR or LOG_DIR and picks the target folder for both providers; the
     * description, null for log segments, becomes the Drive file description.
     */
    private class UploadInfo {
        public String dropboxPath;
        public String eventDescription;
        public File file;

        public UploadInfo(String path, String desc, File f) {
            dropboxPath = path;
            eventDescription = desc;
            file = f;
        }
    }

    /**
     * Upload worker for uploadInfoArray. At start, unless Dropbox is the chosen and available
     * provider, it finds or creates the Drive folders, trying up to ten times. Then it uploads the
     * head entry, trims the target folder to its limit, and removes the entry and local file on
     * success, so a failed file is tried again on the next pass.
     */
    private class UploadFile extends Thread {
        private boolean stopped = false;
        private boolean uploadToGoogleDrive;

        public UploadFile(){
        }

        public void stopThread() {
            stopped = true;
        }

        public void addNewUploadInfo(String dropboxPath, String desc, File file) {
            synchronized (uploadInfoArray) {
                LogManager.d(CS, "addNewUploadInfo " + dropboxPath);
                uploadInfoArray.add(new UploadInfo(dropboxPath, desc, file));
            }
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
            LogManager.d(CS, "upload task started");

            uploadToGoogleDrive = false;
            // Drive setup runs when Dropbox is not chosen or has no client, and only if a Drive
            // client exists.
            if (appPrefs.getCloudProvider() != AppPrefs.CloudOption.DROPBOX || DropboxClientFactory.getClient() == null) {
                if (userAuth.getGoogleDriveAPI() != null) {
                    LogManager.d(CS, "working on google drive");
                    int failedCount = 0;
                    do {
                        try {
                            Drive.Files.List request = userAuth.getGoogleDriveAPI().files().list()
                                    .setQ("'root' in parents and trashed=false");

                            // The root listing is paged until a folder with the app's title is
                            // found; if none is found, one is created at the root.
                            do {
                                FileList files = request.execute();

                                for (com.google.api.services.drive.model.File file : files.getItems()) {
                                    if (file.getTitle().compareTo("WardenCam") == 0 && file.getMimeType().compareTo("application/vnd.google-apps.folder") == 0) {
                                        appFolder = file;
                                        break;
                                    }
                                }
                                request.setPageToken(files.getNextPageToken());
                            } while (appFolder == null && request.getPageToken() != null && request.getPageToken().length() > 0);
                            if (appFolder == null) {
                                appFolder = new com.google.api.services.drive.model.File();
                                appFolder.setMimeType("application/vnd.google-apps.folder");
                                appFolder.setTitle("WardenCam");
                                appFolder = userAuth.getGoogleDriveAPI().files().insert(appFolder).execute();
                            }
                            {

                                // Children of the app folder are fetched one by one to find the
                                // log, event and notification folders by title; the log and event
                                // listings are fetched only to log their sizes.
                                ChildList files = userAuth.getGoogleDriveAPI().children().list(appFolder.getId())
                                        .setQ("trashed=false")
                                        .execute();

                                for (ChildReference file : files.getItems()) {

                                    LogManager.d(CS, "File Id: " + file.getId());

                                    com.google.api.services.drive.model.File det = userAuth.getGoogleDriveAPI().files().get(file.getId()).execute();
                                    if (det.getTitle().compareTo(LOG_FOLDER) == 0) {
                                        logFolder = det;
                                        Drive.Children.List listres = userAuth.getGoogleDriveAPI().children().list(logFolder.getId());
                                        listres.setMaxResults(5000);
                                        listres.setQ("trashed=false");
                                        files = listres.execute();
                                        LogManager.d(CS, files.getItems().size() + " files in log folder");
                                    } else if (det.getTitle().compareTo(EVENT_FOLDER) == 0) {
                                        eventFolder = det;
                                        Drive.Children.List listres = userAuth.getGoogleDriveAPI().children().list(eventFolder.getId());
                                        listres.setMaxResults(5000);
                                        listres.setQ("trashed=false");
                                        files = listres.execute();
                                        LogManager.d(CS, files.getItems().size() + " files in event folder");
                                    } else if (det.getTitle().compareTo(NOTIFICATION_FOLDER) == 0) {
                                        notificationFolder = det;
                                    }
                                }

                            }
                            // Missing subfolders are created under the app folder;
                            // uploadToGoogleDrive is set only after all three exist.
                            if (logFolder == null) {
                                logFolder = new com.google.api.services.drive.model.File();
                                logFolder.setMimeType("application/vnd.google-apps.folder");
                                logFolder.setTitle(LOG_FOLDER);
                                logFolder.setParents(
                                        Arrays.asList(new ParentReference().setId(appFolder.getId())));
                                logFolder = userAuth.getGoogleDriveAPI().files().insert(logFolder).execute();
                            }
                            if (eventFolder == null) {
                                eventFolder = new com.google.api.services.drive.model.File();
                                eventFolder.setMimeType("application/vnd.google-apps.folder");
                                eventFolder.setTitle(EVENT_FOLDER);
                                eventFolder.setParents(
                                        Arrays.asList(new ParentReference().setId(appFolder.getId())));
                                eventFolder = userAuth.getGoogleDriveAPI().files().insert(eventFolder).execute();
                            }
                            if (notificationFolder == null) {
                                notificationFolder = new com.google.api.services.drive.model.File();
                                notificationFolder.setMimeType("application/vnd.google-apps.folder");
                                notificationFolder.setTitle(NOTIFICATION_FOLDER);
                                notificationFolder.setParents(
                                        Arrays.asList(new ParentReference().setId(appFolder.getId())));
                                notificationFolder = userAuth.getGoogleDriveAPI().files().insert(notificationFolder).execute();
                            }
                            uploadToGoogleDrive = true;
                        } catch (IOException e) {
                            // An IOException retries after 2 s, up to ten attempts; a
                            // NullPointerException gives up at once by setting the count to 10.
                            failedCount++;
                            LogManager.e(CS, "google driver: folder creation error!", e);
                            try {
                                Thread.sleep(TIMER_5_SEC * 2 / 5);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        } catch (NullPointerException e) {
                            LogManager.e(CS, "google driver: folder creation error!", e);
                            failedCount = 10;
                        }
                    } while (uploadToGoogleDrive == false && failedCount < 10 && !stopped);
                }
            }
            // temp_count alternates between 150 and 130 on each Drive listing and sets its page
            // size.
            int temp_count = 150;
            while (!stopped) {
                if (uploadInfoArray.size() > 0) {
                    LogManager.d(CS, "pending uploadInfoArray size: " + uploadInfoArray.size());
                    FileList files = null;

                    // Dropbox path: the head file is opened once and sent with up to 20 attempts;
                    // if it cannot be opened, the entry counts as done and is removed.
                    if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX && DropboxClientFactory.getClient() != null) {
                        int retry = 0;
                        boolean success = false;
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(uploadInfoArray.get(0).file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (in != null) {
                            do {
                                try {
                                    String uploadPath = "";
                                    if (uploadInfoArray.get(0).dropboxPath.compareTo(CamService.EVENT_DIR) == 0) {
                                        uploadPath = CamService.EVENT_DIR + uploadInfoArray.get(0).file.getName();
                                        LogManager.d(CS, "upload to " + uploadPath);

                                        // Before an event upload the folder listing is paged in
                                        // full, and its first entries are deleted until the count
                                        // is down to the limit: 53 entries with a limit of 50
                                        // delete entries 0, 1 and 2 in listing order.
                                        ListFolderResult result = DropboxClientFactory.getClient().files().listFolder(CamService.EVENT_DIR);
                                        List<Metadata> folders = new ArrayList<Metadata>(result.getEntries());
                                        while (result.getHasMore()) {
                                            result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());
                                            folders.addAll(result.getEntries());
                                        }
                                        LogManager.d(CS, "dropbox event count " + folders.size());
                                        if (folders.size() > Integer.valueOf(appPrefs.getMotionEventsLimit())) {
                                            for (int i = 0; i < folders.size() - Integer.valueOf(appPrefs.getMotionEventsLimit()); i++) {
                                                DropboxClientFactory.getClient().files().delete(folders.get(i).getPathDisplay());
                                            }
                                        }
                                    } else if (uploadInfoArray.get(0).dropboxPath.compareTo(CamService.LOG_DIR) == 0) {
                                        uploadPath = CamService.LOG_DIR + uploadInfoArray.get(0).file.getName();
                                        LogManager.d(CS, "upload to " + uploadPath);

                                        ListFolderResult result = DropboxClientFactory.getClient().files().listFolder(CamService.LOG_DIR);
                                        List<Metadata> folders = new ArrayList<Metadata>(result.getEntries());
                                        while (result.getHasMore()) {
                                            result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());
                                            folders.addAll(result.getEntries());
                                        }
                                        // Log uploads trim the log folder the same way against
                                        // logSpaceLimit.
                                        if (folders.size() > cameraSettings.logSpaceLimit) {
                                            for (int i = 0; i < folders.size() - cameraSettings.logSpaceLimit; i++) {
                                                DropboxClientFactory.getClient().files().delete(folders.get(i).getPathDisplay());
                                            }
                                        }
                                    }
                                    in.getChannel().position(0);   // a retry sends the file from its start again
                                    DropboxClientFactory.getClient().files().uploadBuilder(uploadPath).withMode(WriteMode.OVERWRITE)
                                            .uploadAndFinish(in);
                                    success = true;
                                } catch (DbxException e) {
                                    LogManager.e(CS, "dropbox upload failed...", e);
                                    // a folder CamView makes when the preview starts is missing (Dropbox linked later): make it
                                    if (e instanceof ListFolderErrorException) {
                                        try {
                                            DropboxClientFactory.getClient().files().createFolder(uploadInfoArray.get(0).dropboxPath.replaceAll("/$", ""));
                                        } catch (DbxException ce) {
                                            LogManager.e(CS, "dropbox folder creation failed...", ce);
                                        }
                                    }
                                    // After a failure the thread waits in 10 s steps until
                                    // internet is reported or comManager is gone, then retries.
                                    retry++;
                                    LogManager.d(CS, "retry = " + retry);
                                    while (true) {
                                        try {
                                            Thread.sleep(TIMER_5_SEC * 2);
                                        } catch (InterruptedException ie) {
                                            ie.printStackTrace();
                                        }
                                        if (comManager == null || ConnectivityReceiver.hasInternet) {
                                            break;
                                        }
                                    }
                                } catch (IOException e) {
                                    LogManager.e(CS, "dropbox upload failed...", e);
                                    retry++;
                                    LogManager.d(CS, "retry = " + retry);
                                    while (true) {
                                        try {
                                            Thread.sleep(TIMER_5_SEC * 2);
                                        } catch (InterruptedException ie) {
                                            ie.printStackTrace();
                                        }
                                        if (comManager == null || ConnectivityReceiver.hasInternet) {
                                            break;
                                        }
                                    }
                                }
                                // A 2 s pause follows each attempt, whether it succeeded or not.
                                try {
                                    Thread.sleep(TIMER_5_SEC * 2 / 5);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            } while (!success && retry < 20);
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // the file is gone, drop the entry
                            success = true;
                        }

                        // Success deletes the local file and removes the head entry; after 20
                        // failures the entry stays for the next pass.
                        if (success) {
                            try {
                                uploadInfoArray.get(0).file.delete();
                                synchronized (uploadInfoArray) {
                                    uploadInfoArray.remove(0);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // Drive path: used only when folder setup succeeded.
                        if (uploadToGoogleDrive) {
                            boolean success = false;
                            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                            file.setTitle(uploadInfoArray.get(0).file.getName());
                            file.setMimeType("video/mp4");
                            if (uploadInfoArray.get(0).eventDescription != null)
                                file.setDescription(uploadInfoArray.get(0).eventDescription);
                            boolean scanComplete = true;
                            while (scanComplete) {
                                scanComplete = false;
                                if (uploadInfoArray.get(0).dropboxPath.compareTo(CamService.EVENT_DIR) == 0) {
                                    file.setParents(
                                            Arrays.asList(new ParentReference().setId(eventFolder.getId())));
                                    LogManager.d(CS, "google driver: uploading to event folder...");
                                    try {
                                        Drive.Files.List request = userAuth.getGoogleDriveAPI().files().list()
                                                .setQ("'" + eventFolder.getId()
                                                        + "' in parents and trashed=false");
                                        // The folder is paged in full to count its files, leaving
                                        // files holding the last page. If the count exceeds the
                                        // limit, entries are deleted from the end of that page
                                        // backward, stopping before index 0: with a limit of 100
                                        // and 105 files on one page, indexes 104 to 100 go.
                                        do {
                                            if (temp_count == 150)
                                                temp_count = 130;
                                            else
                                                temp_count = 150;
                                            request.setMaxResults(temp_count);
                                            int folder_size = 0;
                                            do {
                                                files = request.execute();

                                                folder_size += files.getItems().size();
                                                request.setPageToken(files.getNextPageToken());
                                            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                                            LogManager.d(CS, "google driver: event folder found " + folder_size + " files");
                                            if (folder_size > Integer.valueOf(appPrefs.getMotionEventsLimit())) {
                                                int start = files.getItems().size() - 1;
                                                for (int i = start; i > start - (folder_size - Integer.valueOf(appPrefs.getMotionEventsLimit()))
                                                        && i > 0; i--) {
                                                    LogManager.d(CS, "google driver: delete file " + files.getItems().get(i).getTitle());
                                                    userAuth.getGoogleDriveAPI().files().delete(files.getItems().get(i).getId()).execute();
                                                }
                                            }
                                        } while (false);
                                    } catch (IOException e) {
                                        LogManager.e(CS, "google driver: folder size check error!", e);
                                    }
                                } else if (uploadInfoArray.get(0).dropboxPath.compareTo(CamService.LOG_DIR) == 0) {
                                    file.setParents(
                                            Arrays.asList(new ParentReference().setId(logFolder.getId())));
                                    LogManager.d(CS, "google driver: uploading to log folder...");
                                    try {
                                        Drive.Files.List request = userAuth.getGoogleDriveAPI().files().list()
                                                .setQ("'" + logFolder.getId()
                                                        + "' in parents and trashed=false");
                                        do {
                                            if (temp_count == 150)
                                                temp_count = 130;
                                            else
                                                temp_count = 150;
                                            request.setMaxResults(temp_count);
                                            int folder_size = 0;
                                            do {
                                                files = request.execute();

                                                folder_size += files.getItems().size();
                                                request.setPageToken(files.getNextPageToken());
                                            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                                            LogManager.d(CS, "google driver: log folder found " + folder_size + " files");
                                            // The log folder is trimmed the same way against
                                            // logSpaceLimit.
                                            if (folder_size > cameraSettings.logSpaceLimit) {
                                                int start = files.getItems().size() - 1;
                                                for (int i = start; i > start - (folder_size - cameraSettings.logSpaceLimit) && i > 0; i--) {
                                                    LogManager.d(CS, "google driver: delete file " + files.getItems().get(i).getTitle());
                                                    userAuth.getGoogleDriveAPI().files().delete(files.getItems().get(i).getId()).execute();
                                                }
                                            }
                                        } while (false);
                                    } catch (IOException e) {
                                        LogManager.e(CS, "google driver: folder size check error!", e);
                                    }
                                }
                            }
                            FileContent contents = new FileContent("video/mp4", uploadInfoArray.get(0).file);
                            int retryCount = 0;
                            // Up to 20 insert attempts; each IOException also posts a token
                            // refresh to the main thread. A missing local file ends the loop as if
                            // done, and a 403 on the first attempt with a listing in hand deletes
                            // up to ten files from the end of the last listed page before
                            // retrying.
                            do {
                                try {
                                    com.google.api.services.drive.model.File file2 = userAuth.getGoogleDriveAPI().files().insert(file, contents).execute();
                                    LogManager.d(CS, "google driver: upload done!");
                                    success = true;
                                } catch (IOException e) {
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            userAuth.refreshToken(false);
                                        }
                                    });

                                    LogManager.e(CS, "google driver: upload error! retryCount: " + retryCount, e);
                                    if(e instanceof FileNotFoundException) {
                                        success = true;
                                        break;
                                    } else if(e instanceof GoogleJsonResponseException &&
                                            ((GoogleJsonResponseException)e).getStatusCode() == 403 && retryCount == 0 && files != null) {
                                        // On 403, remove up to 10 files and try again
                                        int start = files.getItems().size() - 1;
                                        for (int i = start; i > start - 10 && i >= 0; i--) {
                                            LogManager.d(CS, "google driver: delete file " + files.getItems().get(i).getTitle());
                                            try {
                                                userAuth.getGoogleDriveAPI().files().delete(files.getItems().get(i).getId()).execute();
                                            } catch (IOException e1) {
                                                break;
                                            }
                                        }
                                    }
                                    retryCount++;
                                    while (true) {
                                        try {
                                            Thread.sleep(TIMER_5_SEC * 2);
                                        } catch (InterruptedException ie) {
                                            ie.printStackTrace();
                                        }
                                        if (comManager == null || ConnectivityReceiver.hasInternet) {
                                            break;
                                        }
                                    }
                                }
                            } while (!success && retryCount < 20);

                            if (success) {
                                try {
                                    uploadInfoArray.get(0).file.delete();
                                    synchronized (uploadInfoArray) {
                                        uploadInfoArray.remove(0);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // With neither provider ready, the file is deleted and the entry
                            // dropped without an upload.
                            try {
                                uploadInfoArray.get(0).file.delete();
                                synchronized (uploadInfoArray) {
                                    uploadInfoArray.remove(0);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // An empty queue is checked again after 10 s.
                    try {
                        Thread.sleep(TIMER_5_SEC * 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private byte[] mFrameData = null;
    /**
     * Per-frame work on the image thread: clock setup, automatic night-mode decisions, night
     * exposure, encoding, audio/video sync, motion detection and rate limiting. It reads
     * mFrameData set by the preview callback and clears mbProcessing at the end, even after an
     * exception, which admits the next preview frame.
     */
    private Runnable DoImageProcessing = new Runnable() {
        public void run() {
            int motion_n = 0;
            try {
                // The first frame only fixes the clock and marks the service ready; it is not
                // encoded.
                if (mStartTime == 0) {
                    mStartTime = System.currentTimeMillis();
                    mCurTime = mStartTime;
                    previousVideoPts = 0;
                    isCameraServiceReady = true;
                } else {
                    // Hysteresis: a reading counts as dark below 20 in day mode but below 40 in
                    // night mode, so an average of 30 keeps night mode on yet does not start it.
                    // Ten dark readings in a row enter night mode and ten bright ones leave it.
                    if (cameraSettings.isAutoNightVision && !nvModeOverride) {
                        // A simple algorithm to applying and discarding night mode
                        if (mCheckNV == 0 || mNVMode) {
                            double avg = mEncoder.getAvgIntensity(mFrameData);
                            // arraycopy shifts the readings one slot toward the older end, freeing
                            // index 0.
                            System.arraycopy(mRequireNightVision, 0, mRequireNightVision, 1, 9);
                            if (avg < (mNVMode ? 40 : 20)) {
                                mRequireNightVision[0] = true;
                                if (mNVMode == false) {
                                    boolean checkAll = true;
                                    for (int count = 1; count < 10; count++) {
                                        if (mRequireNightVision[count] == false) {
                                            checkAll = false;
                                            break;
                                        }
                                    }
                                    // Entering night mode tells the viewer, pauses armed detection
                                    // for 5 s with a rebuilt background, and posts a camera
                                    // restart, which runs after this frame finishes because it is
                                    // queued on the same thread.
                                    if (checkAll) {
                                        mNVMode = true;
                                        if (mIsUserAvailable) {
                                            comManager.sendMsg("c-n1", null);
                                        }
                                        if (mIsArmed) {
                                            if (mInhibitAlarmTimer != null) {
                                                mInhibitAlarmTimer.cancel();
                                                mInhibitAlarmTimer.purge();
                                                mInhibitAlarmTimer = null;
                                            }
                                            mIsArmed = false;
                                            invalidBackground = true;
                                            mInhibitAlarmTimer = new Timer(true);
                                            mInhibitAlarmTimer.schedule(new InhibitAlarmTask(), TIMER_5_SEC);
                                        }
                                        imageHandler.post(new Runnable() {
                                            public void run() {
                                                if (((MyApplication) getApplication()).appComponents.camera != null) {
                                                    stopService();
                                                    ((MyApplication) getApplication()).appComponents.camera = null;
                                                    camViewListener.handleMessage(MSG_RESTART_SURFACE, 0);
                                                }
                                            }
                                        });
                                        LogManager.d(CS, "start night vision mode");
                                    }
                                }
                            } else {
                                mRequireNightVision[0] = false;
                                if (mNVMode) {
                                    boolean checkAll = true;
                                    for (int count = 1; count < 10; count++) {
                                        if (mRequireNightVision[count]) {
                                            checkAll = false;
                                            break;
                                        }
                                    }
                                    if (checkAll) {
                                        LogManager.d(CS, "stop night vision mode");
                                        mNVMode = false;
                                        if (mIsUserAvailable) {
                                            comManager.sendMsg("c-n0", null);
                                        }
                                        if (mIsArmed) {
                                            if (mInhibitAlarmTimer != null) {
                                                mInhibitAlarmTimer.cancel();
                                                mInhibitAlarmTimer.purge();
                                                mInhibitAlarmTimer = null;
                                            }
                                            mIsArmed = false;
                                            invalidBackground = true;
                                            mInhibitAlarmTimer = new Timer(true);
                                            mInhibitAlarmTimer.schedule(new InhibitAlarmTask(), TIMER_5_SEC);
                                        }
                                        imageHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (((MyApplication) getApplication()).appComponents.camera != null) {
                                                    stopService();
                                                    ((MyApplication) getApplication()).appComponents.camera = null;
                                                    camViewListener.handleMessage(MSG_RESTART_SURFACE, 0);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            mCheckNV++;
                            if (mCheckNV >= 4) {
                                mCheckNV = 0;
                            }
                        }
                    } else {
                        if (mNVMode) {
                            mEncoder.getAvgIntensity(mFrameData);
                        }
                    }

                    if (mNVMode) {
                        // On the first night-mode frame the camera is pushed to its longest
                        // exposure time, when the max-exposure-time parameter exists, and to
                        // maximum compensation; each night frame then goes through getNightVision.
                        if (!mIsUsingNightVisionCamera) {
                            mIsUsingNightVisionCamera = true;
                            Camera.Parameters cp = ((MyApplication) getApplication()).appComponents.camera.getParameters();
                            LogManager.d(CS, "param: " + cp.flatten());

                            String max_exp_time = cp.get("max-exposure-time");
                            if (max_exp_time != null) {
                                cp.set("exposure-time", Integer.valueOf(max_exp_time));
                            }

                            cp.setExposureCompensation(cp.getMaxExposureCompensation());
                            ((MyApplication) getApplication()).appComponents.camera.setParameters(cp);
                        }
                        mEncoder.getNightVision(mFrameData);
                    } else {
                        // Leaving night mode resets exposure-time and restores the configured
                        // compensation once.
                        if (mIsUsingNightVisionCamera) {
                            mIsUsingNightVisionCamera = false;
                            Camera.Parameters cp = ((MyApplication) getApplication()).appComponents.camera.getParameters();
                            cp.set("exposure-time", 0);
                            cp.setExposureCompensation((int) (cp.getMaxExposureCompensation() * cameraSettings.exposureCompensation));
                            ((MyApplication) getApplication()).appComponents.camera.setParameters(cp);
                        }
                    }

                    // The video timestamp is milliseconds since mStartTime; the returned pts is
                    // compared in seconds below.
                    mCurTime = System.currentTimeMillis();
                    ((Buffer) mEncoder.videoBuf).rewind();
                    mEncoder.videoBuf.put(mFrameData);
                    video_pts = mEncoder.WriteVideoFrame(mCurTime - mStartTime);

                    // Sync check when the counter is 0 and after 5 s of video. Video ahead of
                    // audio by over 0.75 s moves mStartTime 1,250 ms later, lowering later video
                    // timestamps by 1.25 s, and sleeps 250 ms; video at 10.0 and audio at 9.0
                    // trigger this. Audio ahead by over 2 s moves it 1,000 ms earlier. Either way
                    // the next 20 frames skip the check.
                    if (!cameraSettings.isAudioDisabled) {
                        if (mFrameTimeAdjustCounter == 0) {
                            if (video_pts - audio_pts > 0.75 && video_pts > 5.0) {
                                mStartTime += 1250;
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                LogManager.e(CS, "video too fast");
                                mFrameTimeAdjustCounter = 20;
                                // If no audio callback came in the last second, the recorder is
                                // restarted.
                                if (mCurTime - mAudioLastRecord >= 1000) {
                                    LogManager.e(CS, "audio failed, restarting...");
                                    stopAudioEncoder();
                                    startAudioEncoder();
                                }
                            } else if (audio_pts - video_pts > 2.0 && video_pts > 5.0) {
                                LogManager.e(CS, "audio too fast");
                                mStartTime -= 1000;
                                mFrameTimeAdjustCounter = 20;
                            }
                        } else {
                            mFrameTimeAdjustCounter -= 1;
                        }
                    }

                    // Armed frames shift the five-slot history and store the encoder's verdict at
                    // index 0; a mask of 60 '1's uses the whole-frame detector, any other mask the
                    // zone detector, which also gets the mask and front-camera flag.
                    // invalidBackground is passed in and then cleared, so the encoder rebuilds its
                    // background once.
                    if (mIsArmed) {
                        mMotionDetected[4] = mMotionDetected[3];
                        mMotionDetected[3] = mMotionDetected[2];
                        mMotionDetected[2] = mMotionDetected[1];
                        mMotionDetected[1] = mMotionDetected[0];
                        String gridMask = appPrefs.getGridMask();
                        if ( gridMask.compareTo("111111111111111111111111111111111111111111111111111111111111") == 0) {
                            mMotionDetected[0] = mEncoder.isMotionDetected(mFrameData, invalidBackground, mThresholdLow, mThresholdHigh, mRatioLimit) == 1;
                        } else {
                            mMotionDetected[0] = mEncoder.isMotionDetectedZone(mFrameData, invalidBackground, mThresholdLow, mThresholdHigh, mRatioLimit, gridMask, CamView.isFrontCam) == 1;
                        }
                        if(invalidBackground) {
                            invalidBackground = false;
                        }
                        // Night mode opens an event when three of the last five frames show
                        // motion; day mode opens one on a single positive frame.
                        if (mNVMode) {
                            for (int i = 0; i < 5; i++)
                                if (mMotionDetected[i])
                                    motion_n++;
                            if (!mMotionEvent && motion_n >= 3) {
                                mMotionEvent = true;
                            }
                        } else {
                            if (!mMotionEvent && mMotionDetected[0]) {
                                mMotionEvent = true;
                            }
                        }
                    }

                    // Pacing: 100 ms extra when the link status is -1 and the viewer is not in the
                    // background, 75 ms in power-saving mode, and frames closer than 0.125 s are
                    // held to that spacing, about eight per second. A gap of 0.05 s sleeps 125 -
                    // 50 = 75 ms.
                    if(comManager.getP2PComStatus() == -1 && !mIsUserRunningBackground)
                    {
                        try{Thread.sleep(100);}catch(Exception e){}
                    }
                    if (cameraSettings.isSavePower) {
                        try {
                            Thread.sleep(75);
                        } catch (Exception e) {}
                    }
                    if(previousVideoPts != 0 &&
                            video_pts-previousVideoPts < 0.125 &&
                            video_pts > previousVideoPts ) {
                        try {
                            Thread.sleep(125 - (int) (1000*(video_pts-previousVideoPts)));
                        } catch (Exception e) {
                        }
                    }
                    previousVideoPts = video_pts;
                }
            } catch (Exception e) {
                LogManager.e(CS, "image processing exception", e);
            }
            // Cleared whatever the outcome, so the next preview frame can be taken.
            mbProcessing = false;
        }
    };

    /**
     * pts of the last encoded frame; 0 at start, so the first interval is not paced.
     */
    private double previousVideoPts = 0;

    /**
     * Consecutive failed connectivity checks; reset to 0 on success.
     */
    private int mPingFailedCounter = 0;
    /**
     * Frame counter for the sendFrame fallback path, counting audio and video; reset when a viewer
     * connects.
     */
    private int mXMPPImageCount = 0;

}
