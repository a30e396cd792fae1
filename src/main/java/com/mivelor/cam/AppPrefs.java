/*
 * Gives typed getters and setters, each with its own default, over two SharedPreferences files:
 * the default file, keyed by the KEY_ literals and by string resources, and a private file named
 * by a resource. Camera settings cross devices as JSON. convertSettingsToString reads both files
 * into that JSON, loadCameraPreferenceFromString writes received JSON back into both, and
 * applyNewSettings compares getCameraSettings snapshots taken around that load. The viewer's
 * preview list is one Gson array, changed by read-modify-write in synchronized methods. Every
 * write uses apply(), which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.mivelor.cam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelor.model.CameraPreviewCache;
import com.mivelor.model.CameraSettings;
import com.mivelor.preference.ViewerPreference;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's settings and state. Two stores, as CameraPreference and UserService use them: the
 * default SharedPreferences (list labels, flags, the camera settings the preference screen
 * edits) and the private file named R.string.key_prefs (sensitivity int, quality flag,
 * schedule, share list, notification index).
 */
public class AppPrefs {

    private static final String TAG = "AppPrefs";

    public enum CloudOption {
        GOOGLE_DRIVE, DROPBOX
    }

    /**
     * Key under which setStunResult stores the result for the current network. The connectivity
     * receiver switches it and locks on it.
     */
    public static String StunResultKey = "no_connection";

    private static final String GOOGLE_DRIVE = "Google Drive";
    private static final String DROPBOX = "Dropbox";
    /**
     * This rate is not stored; getCameraSettings puts it into every CameraSettings it builds.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;

    /**
     * These are fixed key names in the default file. Keys that also serve as settings JSON field
     * names come from string resources through key() instead.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_AUTH_STATE = "auth_state";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_MATCH_GCM_ID = "match_gcm_id";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_CAMERA_NAME = "camera_name";
    private static final String KEY_CAMERA_HOUR_BALANCE = "camera_hour_balance";
    private static final String KEY_WRITE_EXTERNAL_STORAGE = "write_external_storage";
    private static final String KEY_SEND_GREETING_EMAIL = "send_greeting_email";
    private static final String KEY_AD_FREE_EXPIRATION = "ad_free_expiration";
    private static final String KEY_RATE_ME = "rate_me";
    private static final String KEY_TRANSLATION_HERO = "translation_hero";
    private static final String KEY_CLOUD_PROVIDER = "cloud_provider";
    private static final String KEY_DROPBOX_ACCESS_TOKEN = "dropbox_access_token";
    private static final String KEY_CAMERA_PERMISSION_DENIED = "camera_permission_denied";
    private static final String KEY_CLOUD_VIEW_ORDER_REVERSED = "cloud_view_order_reversed";
    private static final String KEY_MOTION_DETECTION_ENABLED = "motion_detection_enabled";
    private static final String KEY_GRID_MASK = "grid_mask";
    private static final String KEY_CAMERA_ZOOM = "camera_zoom";
    private static final String KEY_USING_FRONT_CAMERA = "using_front_camera";
    private static final String KEY_FRONT_CAMERA_ID = "front_camera_id";
    private static final String KEY_SAVED_TO_SD_CARD = "saved_to_sd_card";
    private static final String KEY_UNEXPECTED_QUIT = "unexpected_quit";
    private static final String KEY_PREVIEW_IMAGES = "preview_images";

    /**
     * The application context is kept, so an AppPrefs does not hold on to the Activity or Service
     * that created it.
     */
    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences privatePrefs;

    public AppPrefs(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        privatePrefs = this.context.getSharedPreferences(this.context.getString(R.string.key_prefs), Context.MODE_PRIVATE);
    }

    /**
     * The resolved string is used both as the preference key and as the JSON field name in
     * convertSettingsToString and loadCameraPreferenceFromString, so changing a resource value
     * renames both.
     */
    private String key(int resId) {
        return context.getString(resId);
    }

    public static boolean isEmulator() {
        // Returns true when any one of these build fields contains or starts with one of the
        // markers; a device whose values happen to match also counts.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flag 0 asks for no extra package details, since only whether the lookup succeeds
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Account and role

    public boolean getIsUser() {
        // Defaults to true, so a fresh install counts as a user until setIsUser stores otherwise.
        return prefs.getBoolean(key(R.string.key_resource_isUser), true);
    }

    public void setIsUser(boolean isUser) {
        prefs.edit().putBoolean(key(R.string.key_resource_isUser), isUser).apply();
    }

    public String getUserID() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public void setUserID(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    /**
     * Base64 of the user id, ending in a newline; "" when nobody is signed in.
     */
    public String getEncodedUserID() {
        String userId = getUserID();
        return userId.isEmpty() ? "" : Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);
    }

    public void persistAuthState(AuthState authState) {
        // The whole AuthState is stored as its own JSON string, which restoreAuthState parses
        // back.
        prefs.edit().putString(KEY_AUTH_STATE, authState.jsonSerializeString()).apply();
    }

    public AuthState restoreAuthState() {
        String json = prefs.getString(KEY_AUTH_STATE, null);
        if (json == null) {
            return null;
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException e) {
            LogManager.e(TAG, "restoreAuthState", e);
            return null;
        }
    }

    public void clearAuthState() {
        prefs.edit().remove(KEY_AUTH_STATE).apply();
    }

    public boolean getIsEmailAlert() {
        return prefs.getBoolean(key(R.string.key_email_alert), false);
    }

    public String getFcmToken() {
        // Unlike most string getters here, the default is null rather than "", so callers must
        // check for null.
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    public void setFcmToken(String token) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    public String getMatchGcmId() {
        return prefs.getString(KEY_MATCH_GCM_ID, "");
    }

    public void setMatchGcmId(String matchGcmId) {
        prefs.edit().putString(KEY_MATCH_GCM_ID, matchGcmId).apply();
    }

    // Licence, trial and ads

    public String getUUID() {
        return prefs.getString(KEY_UUID, "");
    }

    public void setUUID(String uuid) {
        prefs.edit().putString(KEY_UUID, uuid).apply();
    }

    /**
     * The name given by the user, else the device model without the ':' and '_' that the
     * device id and messages use as separators.
     */
    public String getCameraName() {
        // Keeps only ASCII letters, digits and spaces, then trims. For example, a model
        // "Cam_7:Pro" gives "Cam7Pro", and a model made only of symbols falls back to "Camera".
        String model = Build.MODEL.replaceAll("[^A-Za-z0-9 ]", "").trim();
        // The model is only the default: a name stored by setCameraName, even an empty one, is
        // returned instead.
        return prefs.getString(KEY_CAMERA_NAME, model.isEmpty() ? "Camera" : model);
    }

    public void setCameraName(String cameraName) {
        prefs.edit().putString(KEY_CAMERA_NAME, cameraName).apply();
    }

    public boolean isCameraNameGiven() {
        // Tells a stored name apart from the model fallback, which getCameraName alone cannot
        // show.
        return prefs.contains(KEY_CAMERA_NAME);
    }

    public float getCameraHourBalance() {
        // Returns 48 until a balance is stored; isCameraHourBalanceGiven tells this default apart
        // from a stored 48.
        return prefs.getFloat(KEY_CAMERA_HOUR_BALANCE, 48f);
    }

    public void setCameraHourBalance(float balance) {
        prefs.edit().putFloat(KEY_CAMERA_HOUR_BALANCE, balance).apply();
    }

    public boolean isCameraHourBalanceGiven() {
        return prefs.contains(KEY_CAMERA_HOUR_BALANCE);
    }

    public boolean getIsWriteExternalStorage() {
        return prefs.getBoolean(KEY_WRITE_EXTERNAL_STORAGE, false);
    }

    public void setIsWriteExternalStorage(boolean granted) {
        prefs.edit().putBoolean(KEY_WRITE_EXTERNAL_STORAGE, granted).apply();
    }

    public void setSendGreetingEmail(boolean send) {
        prefs.edit().putBoolean(KEY_SEND_GREETING_EMAIL, send).apply();
    }

    public boolean getUseGoogle() {
        // This flag lives in the private file, unlike the other account flags, and defaults to
        // true.
        return privatePrefs.getBoolean(key(R.string.key_use_google), true);
    }

    public String getMotionEventsLimit() {
        // The limit is held as a String with default "500", and convertSettingsToString sends it
        // unparsed.
        return prefs.getString(key(R.string.key_event_space), "500");
    }

    public void setMotionEventsLimit(String limit) {
        prefs.edit().putString(key(R.string.key_event_space), limit).apply();
    }

    public boolean isReviewVersion() {
        return false;
    }

    public boolean isAdFreeExpired() {
        // With nothing stored the expiry is 0, so ads count as expired. At exactly the stored time
        // it already counts as expired.
        return System.currentTimeMillis() >= prefs.getLong(KEY_AD_FREE_EXPIRATION, 0);
    }

    /**
     * @param duration ad-free time from now, in milliseconds
     */
    public void setAdFreeExpirationDate(long duration) {
        // Stores an absolute time, not a duration. With 86,400,000 (one day) it stores now plus a
        // day, and a second call restarts from now rather than adding to what is left.
        prefs.edit().putLong(KEY_AD_FREE_EXPIRATION, System.currentTimeMillis() + duration).apply();
    }

    /**
     * A banner as wide as the screen, in dp, at the standard banner height.
     */
    public AdSize getAdSize(WindowManager windowManager) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // Pixels divided by density gives dp, truncated by the cast: 1080 px at density 2.625 is
        // 411.4, so the banner is 411 by 50.
        return new AdSize((int) (outMetrics.widthPixels / outMetrics.density), 50);
    }

    public int getRateMe() {
        return prefs.getInt(KEY_RATE_ME, 0);
    }

    public void setRateMe(int count) {
        prefs.edit().putInt(KEY_RATE_ME, count).apply();
    }

    public boolean getIsTranslationHero() {
        // Starts true. Only setIsTranslationHeroToFalse changes it, and nothing here sets it back.
        return prefs.getBoolean(KEY_TRANSLATION_HERO, true);
    }

    public void setIsTranslationHeroToFalse() {
        prefs.edit().putBoolean(KEY_TRANSLATION_HERO, false).apply();
    }

    // Cloud and permissions

    public CloudOption getCloudProvider() {
        // An unset key reads as the Google Drive text, so both unset and unknown values map to
        // GOOGLE_DRIVE.
        return DROPBOX.equals(prefs.getString(KEY_CLOUD_PROVIDER, GOOGLE_DRIVE)) ? CloudOption.DROPBOX : CloudOption.GOOGLE_DRIVE;
    }

    /**
     * @param provider "Google Drive" or "Dropbox"
     */
    public void setCloudProvider(String provider) {
        // The text is stored as passed. getCloudProvider compares it exactly, so a different
        // spelling or case reads back as GOOGLE_DRIVE.
        prefs.edit().putString(KEY_CLOUD_PROVIDER, provider).apply();
    }

    public String getDropboxAccessToken() {
        return prefs.getString(KEY_DROPBOX_ACCESS_TOKEN, null);
    }

    public void setDropboxAccessToken(String token) {
        prefs.edit().putString(KEY_DROPBOX_ACCESS_TOKEN, token).apply();
    }

    public boolean getIsCameraPermissionDenied() {
        return prefs.getBoolean(KEY_CAMERA_PERMISSION_DENIED, false);
    }

    public void setIsCameraPermissionDenied(boolean denied) {
        prefs.edit().putBoolean(KEY_CAMERA_PERMISSION_DENIED, denied).apply();
    }

    public boolean getIsCloudViewOrderReversed() {
        return prefs.getBoolean(KEY_CLOUD_VIEW_ORDER_REVERSED, false);
    }

    public void setIsCloudViewOrderReversed(boolean reversed) {
        prefs.edit().putBoolean(KEY_CLOUD_VIEW_ORDER_REVERSED, reversed).apply();
    }

    // Camera settings

    public boolean getIsMotionDetectionEnabled() {
        return prefs.getBoolean(KEY_MOTION_DETECTION_ENABLED, false);
    }

    public void setIsMotionDetectionEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MOTION_DETECTION_ENABLED, enabled).apply();
    }

    /**
     * One '0' or '1' per cell of the 60-cell motion grid, row by row; all on by default.
     */
    public String getGridMask() {
        // new char[60] holds sixty '\0' chars, and replace turns each into '1'. setGridMask stores
        // whatever string it is given, without checking its length or characters.
        return prefs.getString(KEY_GRID_MASK, new String(new char[60]).replace('\0', '1'));
    }

    public void setGridMask(String gridMask) {
        prefs.edit().putString(KEY_GRID_MASK, gridMask).apply();
    }

    public boolean getIsAutoDetectionEnabled() {
        // Auto detection and the schedule getters below read the private file, not the default
        // one.
        return privatePrefs.getBoolean(key(R.string.key_enable_auto_detection), false);
    }

    public int getStartHour() {
        // Hour and minute are stored separately, and all four default to 0, so an unset schedule
        // runs from 00:00 to 00:00.
        return privatePrefs.getInt(key(R.string.key_start_time_hour), 0);
    }

    public int getStartMin() {
        return privatePrefs.getInt(key(R.string.key_start_time_min), 0);
    }

    public int getEndHour() {
        return privatePrefs.getInt(key(R.string.key_end_time_hour), 0);
    }

    public int getEndMin() {
        return privatePrefs.getInt(key(R.string.key_end_time_min), 0);
    }

    /**
     * Bit 0 Sunday to bit 6 Saturday.
     */
    public int getDetectionWeekdays() {
        // 0x7F is binary 1111111, with bits 0 to 6 set, so all seven days are on until a value is
        // stored.
        return privatePrefs.getInt(key(R.string.key_weekdays_detection), 0x7F);
    }

    public int getCameraZoom() {
        return prefs.getInt(KEY_CAMERA_ZOOM, 0);
    }

    public void setCameraZoom(int zoom) {
        prefs.edit().putInt(KEY_CAMERA_ZOOM, zoom).apply();
    }

    /**
     * Fraction 0..1 of the camera's maximum exposure compensation.
     */
    public float getExposureCompensation() {
        return prefs.getFloat(key(R.string.key_exposure_compensation), 0);
    }

    public void setExposureCompensation(float exposure) {
        prefs.edit().putFloat(key(R.string.key_exposure_compensation), exposure).apply();
    }

    public boolean getIsUsingFrontCamera() {
        return prefs.getBoolean(KEY_USING_FRONT_CAMERA, false);
    }

    public void setIsUsingFrontCamera(boolean front) {
        prefs.edit().putBoolean(KEY_USING_FRONT_CAMERA, front).apply();
    }

    public int getFrontCameraId() {
        // Returns -999 until setFrontCameraId stores an id.
        return prefs.getInt(KEY_FRONT_CAMERA_ID, -999);
    }

    public void setFrontCameraId(int cameraId) {
        prefs.edit().putInt(KEY_FRONT_CAMERA_ID, cameraId).apply();
    }

    public String getVideoResolution() {
        // The resolution is stored as text, default "480p", and applyNewSettings compares it as
        // text.
        return prefs.getString(key(R.string.key_video_resolution), "480p");
    }

    public String getRotateDegree() {
        return prefs.getString(key(R.string.key_rotate_image_degree), "0");
    }

    public boolean getIsSavedToSDCard() {
        return prefs.getBoolean(KEY_SAVED_TO_SD_CARD, false);
    }

    public void setUnexpectedQuit(boolean quit) {
        prefs.edit().putBoolean(KEY_UNEXPECTED_QUIT, quit).apply();
    }

    public void setStunResult(boolean failed) {
        // Writes under whatever StunResultKey holds at the moment of the call, so each network key
        // keeps its own flag.
        prefs.edit().putBoolean(StunResultKey, failed).apply();
    }

    public CameraSettings getCameraSettings() {
        CameraSettings settings = new CameraSettings();
        // Only 50, 35, 20 and 10 have their own levels. The default 25 and any other number, for
        // example 30, give MEDIUM.
        switch (privatePrefs.getInt(key(R.string.key_motion_sensitivity), 25)) {
            case 50:
                settings.motionDetectionSensitivity = CameraSettings.MotionDetectionSentivity.HIGH;
                break;
            case 35:
                settings.motionDetectionSensitivity = CameraSettings.MotionDetectionSentivity.MEDIUM_HIGH;
                break;
            case 20:
                settings.motionDetectionSensitivity = CameraSettings.MotionDetectionSentivity.MEDIUM_LOW;
                break;
            case 10:
                settings.motionDetectionSensitivity = CameraSettings.MotionDetectionSentivity.LOW;
                break;
            default:
                settings.motionDetectionSensitivity = CameraSettings.MotionDetectionSentivity.MEDIUM;
        }
        // Quality is read from the private file, while the other flags come from the default one.
        settings.isHighQuality = privatePrefs.getBoolean(key(R.string.key_compression_quality_bool), false);
        settings.isPlaySiren = prefs.getBoolean(key(R.string.key_play_siren), false);
        settings.isEmailAlert = getIsEmailAlert();
        settings.isSavePower = prefs.getBoolean(key(R.string.key_save_power), false);
        settings.isAutoNightVision = prefs.getBoolean(key(R.string.key_night_vision), false);
        settings.isAudioDisabled = prefs.getBoolean(key(R.string.key_disable_audio), false);
        settings.isSaveToSDCard = getIsSavedToSDCard();
        settings.exposureCompensation = getExposureCompensation();
        // The log limit is stored as text; a non-numeric value makes parseInt throw
        // NumberFormatException out of this method.
        settings.logSpaceLimit = Integer.parseInt(prefs.getString(key(R.string.key_log_space), "500"));
        settings.audioSampleRate = AUDIO_SAMPLE_RATE;
        return settings;
    }

    /**
     * The camera's settings as the JSON that CameraPreference builds and UserService reads.
     */
    @SuppressWarnings("unchecked")
    public String convertSettingsToString() {
        // The json-simple JSONObject is a raw map, which is why the put calls are unchecked.
        // Values keep their Java types, so booleans, ints and the float become JSON literals, and
        // the two limits become strings.
        JSONObject json = new JSONObject();
        json.put(key(R.string.key_video_resolution), getVideoResolution());
        json.put(key(R.string.key_compression_quality_bool), privatePrefs.getBoolean(key(R.string.key_compression_quality_bool), false));
        json.put(key(R.string.key_rotate_image_degree), getRotateDegree());
        json.put(key(R.string.key_motion_sensitivity), privatePrefs.getInt(key(R.string.key_motion_sensitivity), 25));
        json.put(key(R.string.key_exposure_compensation), getExposureCompensation());
        // Each of these flags is read from the default file, with false as the default.
        for (int resId : BOOLEAN_KEYS) {
            json.put(key(resId), prefs.getBoolean(key(resId), false));
        }
        json.put(key(R.string.key_enable_auto_detection), getIsAutoDetectionEnabled());
        json.put(key(R.string.key_start_time_hour), getStartHour());
        json.put(key(R.string.key_start_time_min), getStartMin());
        json.put(key(R.string.key_end_time_hour), getEndHour());
        json.put(key(R.string.key_end_time_min), getEndMin());
        json.put(key(R.string.key_weekdays_detection), getDetectionWeekdays());
        json.put(key(R.string.key_log_space), prefs.getString(key(R.string.key_log_space), "500"));
        json.put(key(R.string.key_event_space), getMotionEventsLimit());
        return json.toString();
    }

    /**
     * BOOLEAN_KEYS serves both directions, so a key added here is sent by convertSettingsToString
     * and accepted by loadCameraPreferenceFromString.
     */
    private static final int[] BOOLEAN_KEYS = {R.string.key_disable_audio, R.string.key_save_power,
            R.string.key_play_siren, R.string.key_auto_start, R.string.key_email_alert, R.string.key_night_vision};

    /**
     * Used only when loading, because convertSettingsToString writes these five fields one by one.
     * Each must arrive as a whole number.
     */
    private static final int[] SCHEDULE_KEYS = {R.string.key_start_time_hour, R.string.key_start_time_min,
            R.string.key_end_time_hour, R.string.key_end_time_min, R.string.key_weekdays_detection};

    /**
     * Applies a viewer's settings JSON. The encoder and the preview are set up from the
     * resolution, the quality and the audio flag when the camera starts, so a change of one of
     * them needs a restart.
     *
     * @return true when the camera must restart
     */
    public boolean applyNewSettings(String settings) {
        // Read before the load, because the load overwrites it in place. CameraSettings holds no
        // resolution, so it has to be compared on its own.
        String resolution = getVideoResolution();
        CameraSettings old = getCameraSettings();
        loadCameraPreferenceFromString(settings);
        CameraSettings now = getCameraSettings();
        // Changing 480p to another resolution, or flipping high quality or disable audio, returns
        // true; changing only the siren or the schedule returns false. JSON that fails to load
        // writes nothing, so it returns false.
        return !resolution.equals(getVideoResolution()) || old.isHighQuality != now.isHighQuality
                || old.isAudioDisabled != now.isAudioDisabled;
    }

    /**
     * Writes a camera's settings JSON into both stores the way UserService does, so that
     * CameraPreference shows them. Null (no settings received yet) changes nothing.
     */
    public void loadCameraPreferenceFromString(String settings) {
        if (settings == null) {
            return;
        }
        try {
            // Text that is not JSON throws ParseException, and a top level that is not an object
            // throws ClassCastException; both are caught below.
            JSONObject json = (JSONObject) new JSONParser().parse(settings);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key(R.string.key_video_resolution), (String) json.get(key(R.string.key_video_resolution)));
            // json-simple parses a number with a decimal point as Double and one without as Long.
            // The float written by convertSettingsToString always has a point, as in 0.5, but a
            // received bare 0 would be a Long and fail this cast.
            editor.putFloat(key(R.string.key_exposure_compensation), ((Double) json.get(key(R.string.key_exposure_compensation))).floatValue());
            // The rotation and the BOOLEAN_KEYS flags are optional; when one is missing, its
            // stored value is left as it is.
            if (json.get(key(R.string.key_rotate_image_degree)) != null) {
                editor.putString(key(R.string.key_rotate_image_degree), (String) json.get(key(R.string.key_rotate_image_degree)));
            }
            for (int resId : BOOLEAN_KEYS) {
                if (json.get(key(resId)) != null) {
                    editor.putBoolean(key(resId), (Boolean) json.get(key(resId)));
                }
            }
            editor.putString(key(R.string.key_log_space), (String) json.get(key(R.string.key_log_space)));
            editor.putString(key(R.string.key_event_space), (String) json.get(key(R.string.key_event_space)));
            // Unboxing a missing quality flag throws NullPointerException, which aborts the whole
            // load.
            boolean highQuality = (Boolean) json.get(key(R.string.key_compression_quality_bool));
            // The default file gets a list-preference label, cq_high or cq_low, while the private
            // file below gets the boolean itself.
            editor.putString(key(R.string.key_compression_quality), key(highQuality ? R.string.cq_high : R.string.cq_low));
            int sensitivity = ((Long) json.get(key(R.string.key_motion_sensitivity))).intValue();
            // Maps the number to a label the same way getCameraSettings maps it to a level: 35
            // gives cq_medium_high, while 25 or any unlisted number gives cq_medium.
            int label = sensitivity == 50 ? R.string.cq_high : sensitivity == 35 ? R.string.cq_medium_high
                    : sensitivity == 20 ? R.string.cq_medium_low : sensitivity == 10 ? R.string.cq_low : R.string.cq_medium;
            // The same key name holds this label as a String in the default file and the number as
            // an int in the private file, so each file must be read with its own type.
            editor.putString(key(R.string.key_motion_sensitivity), key(label));

            SharedPreferences.Editor privateEditor = privatePrefs.edit();
            privateEditor.putInt(key(R.string.key_motion_sensitivity), sensitivity);
            privateEditor.putBoolean(key(R.string.key_compression_quality_bool), highQuality);
            privateEditor.putBoolean(key(R.string.key_enable_auto_detection), (Boolean) json.get(key(R.string.key_enable_auto_detection)));
            for (int resId : SCHEDULE_KEYS) {
                // Integers arrive from json-simple as Long and are narrowed to int here.
                privateEditor.putInt(key(resId), ((Long) json.get(key(resId))).intValue());
            }
            // Both apply calls come after every field has been read, so a failure partway through
            // leaves both files unchanged.
            editor.apply();
            privateEditor.apply();
        } catch (ParseException | ClassCastException | NullPointerException e) {
            // Bad input is logged together with the full settings text, and the method returns
            // without writing anything.
            LogManager.e(TAG, "bad camera settings: " + settings, e);
        }
    }

    // Viewer

    public synchronized List<CameraPreviewCache> getPreviewImages() {
        // Each call builds a new list from the stored JSON, or an empty one from "[]" when nothing
        // is stored. Changes to that list reach the store only when it is saved.
        return new Gson().fromJson(prefs.getString(KEY_PREVIEW_IMAGES, "[]"),
                new TypeToken<ArrayList<CameraPreviewCache>>() {}.getType());
    }

    /**
     * Not synchronized itself. It is called only from the synchronized methods below, which hold
     * the lock across the read, the change and the write.
     */
    private void savePreviewImages(List<CameraPreviewCache> list) {
        prefs.edit().putString(KEY_PREVIEW_IMAGES, new Gson().toJson(list)).apply();
    }

    /**
     * Replaces the camera's entry in place, or adds it at the end.
     */
    public synchronized void savePreviewImageToCache(String cameraName, CameraPreviewCache preview) {
        // Holds this object's lock from the read through the save, so concurrent edits through one
        // AppPrefs do not drop each other's entries; separate AppPrefs instances use separate
        // locks.
        List<CameraPreviewCache> list = getPreviewImages();
        for (int i = 0; i < list.size(); i++) {
            // Only the first entry with this name is replaced.
            if (list.get(i).cameraName.equals(cameraName)) {
                list.set(i, preview);
                savePreviewImages(list);
                return;
            }
        }
        list.add(preview);
        savePreviewImages(list);
    }

    public synchronized void removeCameraFromCache(String cameraName) {
        List<CameraPreviewCache> list = getPreviewImages();
        for (Iterator<CameraPreviewCache> it = list.iterator(); it.hasNext(); ) {
            // Every entry with this name is removed, not just the first, and the list is saved
            // even when none matched.
            if (it.next().cameraName.equals(cameraName)) {
                it.remove();
            }
        }
        savePreviewImages(list);
    }

    public synchronized void pinCameraToTop(String cameraName) {
        List<CameraPreviewCache> list = getPreviewImages();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).cameraName.equals(cameraName)) {
                // remove returns the entry, which is then inserted at index 0: pinning C in [A, B,
                // C] gives [C, A, B]. An unknown name saves the list unchanged.
                list.add(0, list.remove(i));
                break;
            }
        }
        savePreviewImages(list);
    }

    /**
     * @param type ViewerPreference.NONE, VIBE or BEEP
     */
    public void setNotificationType(int type) {
        // Stored as an int in the private file; getEventNotification turns it into a label.
        privatePrefs.edit().putInt(key(R.string.key_event_notification_index), type).apply();
    }

    public String getEventNotification() {
        // BEEP is the default, and any number other than NONE or VIBE also gives the beep label.
        switch (privatePrefs.getInt(key(R.string.key_event_notification_index), ViewerPreference.BEEP)) {
            case ViewerPreference.NONE:
                return key(R.string.notification_none);
            case ViewerPreference.VIBE:
                return key(R.string.notification_vibration);
            default:
                return key(R.string.notification_beep);
        }
    }
}
