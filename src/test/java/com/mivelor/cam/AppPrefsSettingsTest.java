/*
 * Round-trips camera settings through AppPrefs. Values are put in both the default preferences and
 * the store named by key_prefs, then serialised to JSON with convertSettingsToString. Both stores
 * are cleared, and the JSON is applied back with applyNewSettings. Its return value is checked as
 * well: true on the first apply, false when only the siren flag changes.
 */
package com.mivelor.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mivelor.model.CameraSettings;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String key(int resId) {
        return context.getString(resId);
    }

    /**
     * Both stores are wiped, so anything read after applyNewSettings can only come from the JSON
     * string.
     */
    private void clearStores() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        context.getSharedPreferences(key(R.string.key_prefs), Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsTravelToAnotherCameraAndRestartOnlyWhenNeeded() throws Exception {
        // The five settings are split over the two stores, so the JSON proves that
        // convertSettingsToString reads both.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key(R.string.key_video_resolution), "720p")
                .putFloat(key(R.string.key_exposure_compensation), 0.25f)
                .putBoolean(key(R.string.key_play_siren), true).commit();
        context.getSharedPreferences(key(R.string.key_prefs), Context.MODE_PRIVATE).edit()
                .putInt(key(R.string.key_motion_sensitivity), 50)
                .putInt(key(R.string.key_weekdays_detection), 0x15).commit();
        String settings = new AppPrefs(context).convertSettingsToString();

        // The casts UserService makes on the camera's settings
        JSONObject json = (JSONObject) new JSONParser().parse(settings);
        // json-simple parses decimals as Double and integers as Long, so these are the types a
        // reader must cast to. 0.25 survives the float-to-JSON trip exactly.
        assertEquals(0.25, (Double) json.get(key(R.string.key_exposure_compensation)), 1e-6);
        assertEquals(50L, (long) (Long) json.get(key(R.string.key_motion_sensitivity)));
        assertEquals(0x15L, (long) (Long) json.get(key(R.string.key_weekdays_detection)));
        assertTrue((Boolean) json.get(key(R.string.key_play_siren)));
        assertEquals("720p", (String) json.get(key(R.string.key_video_resolution)));

        clearStores();
        AppPrefs appPrefs = new AppPrefs(context);
        assertTrue(appPrefs.applyNewSettings(settings));
        CameraSettings cameraSettings = appPrefs.getCameraSettings();
        assertEquals("720p", appPrefs.getVideoResolution());
        // A stored sensitivity of 50 comes back as HIGH in CameraSettings.
        assertEquals(CameraSettings.MotionDetectionSentivity.HIGH, cameraSettings.motionDetectionSensitivity);
        assertEquals(0.25f, cameraSettings.exposureCompensation, 1e-6);
        assertTrue(cameraSettings.isPlaySiren);
        assertEquals(0x15, appPrefs.getDetectionWeekdays());

        // Only the siren flag changes. applyNewSettings returns false for this while still storing
        // the new value.
        json.put(key(R.string.key_play_siren), false);
        assertFalse(appPrefs.applyNewSettings(json.toJSONString()));
        assertFalse(appPrefs.getCameraSettings().isPlaySiren);
    }
}
