/*
 * Camera settings screen that loads its preference tree from XML and attaches listeners, some of
 * which only mirror the chosen value into the summary while others write derived values into a
 * second, private SharedPreferences file. onCreate takes a JSON snapshot of selected settings from
 * both stores into the static cameraSettings. Leaving by the home button or back rebuilds that
 * JSON and, if it differs, returns RESULT_OK carrying the camera id. Two dialogs edit private-file
 * state: a detection schedule (times, enable flag, weekday bitmask) and a colon-joined list of
 * accounts to share the live view with. Ticking the siren box plays a preview sound, and an
 * overlay-permission helper opens the system settings page.
 */
package com.mivelor.preference;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.cam.UserService;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;

import org.json.simple.JSONObject;

public class CameraPreference extends PreferenceActivity {

    /**
     * Intent extra key; when true, the share-view preference stays and opens its dialog, otherwise
     * it is removed from the screen.
     */
    public static final String EXTRA_IS_FROM_CAMERA = "EXTRA_IS_FROM_CAMERA";
    /**
     * Intent extra key; when false or absent, the resolution preference is removed from the camera
     * settings category.
     */
    public static final String EXTRA_IS_PREMIUM = "EXTRA_IS_PREMIUM";
    /**
     * Request code passed to startActivityForResult when the overlay-permission settings page is
     * opened.
     */
    private static final int REQUEST_CODE = 16899;
    /**
     * Static JSON snapshot taken in onCreate and compared, as a string, with a fresh one on exit;
     * being static, it is shared by every instance of this activity.
     */
    public static String cameraSettings;
    private ListPreference mResolution;
    private ListPreference mSensitivity;
    private CheckBoxPreference mPlaySiren;
    /**
     * Pool from the most recent siren preview, kept so the next preview can release it before
     * creating its own.
     */
    private SoundPool sirenPool;
    private ListPreference mCompQuality;
    private ListPreference mRotateImage;
    private Preference mMotionDetection;
    /**
     * Default shared preferences, where the ListPreference and CheckBoxPreference widgets persist
     * their own values.
     */
    private SharedPreferences prefs;
    /**
     * Named private preferences file (key_prefs) holding the derived values: the numeric
     * sensitivity, the compression boolean, the schedule and the share list.
     */
    private SharedPreferences private_prefs;
    private Preference lockScreen;
    private String cameraId;
    private AppPrefs appPrefs;

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                String currentSettings = generateSettingsString();
                if (!cameraSettings.equals(currentSettings)) {
                    // Updating the static snapshot means a later comparison starts from the values
                    // just reported.
                    cameraSettings = currentSettings;
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("EXTRA_CAMERA_ID", cameraId);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is configured before super.onCreate; the up arrow is what routes into
        // onMenuItemSelected's home case.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.menu_settings));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // setHomeAsUpIndicator exists only from API 18, so older devices keep the default arrow.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_icon);
        }

        // setStatusBarColor takes effect only when the translucent flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, and it exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // cameraId stays null when the extra is missing; onBackPressed then leaves it out of the
        // result.
        if (extras != null && extras.containsKey("EXTRA_CAMERA_ID")) {
            cameraId = extras.getString("EXTRA_CAMERA_ID");
        }
        // The XML has to be inflated before any findPreference call below, or those lookups would
        // have nothing to find.
        addPreferencesFromResource(R.xml.camerapreference);

        appPrefs = ((MyApplication)getApplication()).appComponents.appPrefs;

        private_prefs = getSharedPreferences(getString(R.string.key_prefs), Context.MODE_PRIVATE);
        // One editor on the private file is shared by the sensitivity and compression listeners
        // below; each commits right after its put.
        Editor private_editor = private_prefs.edit();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Image Rotate Angle
        mRotateImage = (ListPreference) findPreference(getString(R.string.key_rotate_image_degree));
        // The summary starts from the persisted value, "0" when unset, because the ListPreference
        // does not show its own value.
        mRotateImage.setSummary(prefs.getString(getString(R.string.key_rotate_image_degree), "0"));
        mRotateImage
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        String val = (String) newValue;
                        // Returning true lets the ListPreference persist the string, and the
                        // parsed int is published to UserService.RotateDegree at once. Entry
                        // values must be integer strings, or Integer.valueOf throws
                        // NumberFormatException.
                        UserService.RotateDegree = Integer.valueOf(val);
                        mRotateImage.setSummary(val);
                        return true;
                    }

                });

        mSensitivity = (ListPreference) findPreference(getString(R.string.key_motion_sensitivity));
        mSensitivity
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // The list persists the label string in the default prefs; this listener
                        // also maps it to a number in the private file: low 10, medium-low 20,
                        // medium 25, medium-high 35, high 50. A value matching none of these
                        // labels writes nothing.
                        mSensitivity.setSummary((String) newValue);
                        // news value is a string
                        if (((String) newValue).compareTo(getString(R.string.cq_low)) == 0) {
                            private_editor
                                    .putInt(getString(R.string.key_motion_sensitivity), 10);
                            private_editor.commit();
                        } else if (((String) newValue).compareTo(getString(R.string.cq_medium)) == 0) {
                            private_editor
                                    .putInt(getString(R.string.key_motion_sensitivity), 25);
                            private_editor.commit();
                        } else if (((String) newValue).compareTo(getString(R.string.cq_high)) == 0) {
                            private_editor
                                    .putInt(getString(R.string.key_motion_sensitivity), 50);
                            private_editor.commit();
                        }
                        else if (((String) newValue).compareTo(getString(R.string.cq_medium_low)) == 0) {
                            private_editor
                                    .putInt(getString(R.string.key_motion_sensitivity), 20);
                            private_editor.commit();
                        }
                        else if (((String) newValue).compareTo(getString(R.string.cq_medium_high)) == 0) {
                            private_editor
                                    .putInt(getString(R.string.key_motion_sensitivity), 35);
                            private_editor.commit();
                        }
                        return true;
                    }

                });
        // Default summary is the medium label, matching the default of 25 used when the private
        // int is read for the snapshot.
        mSensitivity.setSummary(prefs.getString(getString(R.string.key_motion_sensitivity),
                getString(R.string.cq_medium)));

        mResolution = (ListPreference) findPreference(getString(R.string.key_video_resolution));

        mResolution.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // Resolution has no derived value; only the summary changes, and the list persists
                // the string itself.
                mResolution.setSummary((String) newValue);

                return true;
            }

        });

        // "480p" is the default shown when nothing is stored; the snapshot uses the same default.
        String currentRes = prefs.getString(getString(R.string.key_video_resolution), "480p");

        mResolution.setSummary(currentRes);

        mCompQuality = (ListPreference) findPreference(getString(R.string.key_compression_quality));

        // Compression quality collapses to a boolean in the private file: true only when the
        // chosen label equals the high label, false for any other, including medium if the list
        // offers it.
        mCompQuality.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                mCompQuality.setSummary((String) newValue);

                private_editor.putBoolean(
                        getString(R.string.key_compression_quality_bool),
                        ((String) newValue).compareTo(getString(R.string.cq_high)) == 0);
                private_editor.commit();
                return true;
            }

        });

        // The summary is rebuilt from that boolean, so it can only show the high or the low label,
        // whatever was picked.
        String currentComp = private_prefs.getBoolean(
                getString(R.string.key_compression_quality_bool), false) ? getString(R.string.cq_high)
                : getString(R.string.cq_low);
        mCompQuality.setSummary(currentComp);

        mPlaySiren = (CheckBoxPreference) findPreference(getString(R.string.key_play_siren));

        mMotionDetection = findPreference(getString(R.string.key_auto_detection));
        // Returning true marks the click as handled; the schedule dialog saves into the private
        // file itself.
        mMotionDetection.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createAutoDetectionDialog();
                return true;
            }
        });

        // Non-premium launches lose the resolution setting; the stored value is still read into
        // both snapshots with its default.
        if (!(getIntent().getExtras().getBoolean(EXTRA_IS_PREMIUM, false))) {
            ((PreferenceCategory) findPreference(getString(R.string.menu_camera_settings))).removePreference(mResolution);
        }

        // Share view only makes sense when opened from the camera; otherwise the preference is
        // removed from the category.
        if (getIntent().getExtras().getBoolean(EXTRA_IS_FROM_CAMERA, false)) {
            findPreference(getString(R.string.key_shareview)).
                    setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            createShareViewDialog();
                            return true;
                        }
                    });
        } else {
            ((PreferenceCategory)findPreference(getString(R.string.menu_camera_settings))).removePreference(findPreference(getString(R.string.key_shareview)));
        }

        // Builds the same keys, stores and defaults as generateSettingsString; the two must stay
        // identical, since any difference in a key, default or value type makes the exit
        // comparison report a change.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(getString(R.string.key_video_resolution), prefs.getString(getString(R.string.key_video_resolution), "480p"));
        jsonObject.put(getString(R.string.key_compression_quality_bool), private_prefs.getBoolean(getString(R.string.key_compression_quality_bool), false));
        jsonObject.put(getString(R.string.key_rotate_image_degree), prefs.getString(getString(R.string.key_rotate_image_degree), "0"));
        jsonObject.put(getString(R.string.key_motion_sensitivity), private_prefs.getInt(getString(R.string.key_motion_sensitivity), 25));
        jsonObject.put(getString(R.string.key_exposure_compensation), prefs.getFloat(getString(R.string.key_exposure_compensation), 0));
        jsonObject.put(getString(R.string.key_disable_audio), prefs.getBoolean(getString(R.string.key_disable_audio), false));
        jsonObject.put(getString(R.string.key_save_power), prefs.getBoolean(getString(R.string.key_save_power), false));
        jsonObject.put(getString(R.string.key_play_siren), prefs.getBoolean(getString(R.string.key_play_siren), false));
        jsonObject.put(getString(R.string.key_auto_start), prefs.getBoolean(getString(R.string.key_auto_start), false));
        jsonObject.put(getString(R.string.key_email_alert), prefs.getBoolean(getString(R.string.key_email_alert), false));
        jsonObject.put(getString(R.string.key_night_vision), prefs.getBoolean(getString(R.string.key_night_vision), false));
        jsonObject.put(getString(R.string.key_enable_auto_detection), private_prefs.getBoolean(getString(R.string.key_enable_auto_detection), false));
        jsonObject.put(getString(R.string.key_start_time_hour), private_prefs.getInt(getString(R.string.key_start_time_hour), 0));
        jsonObject.put(getString(R.string.key_start_time_min), private_prefs.getInt(getString(R.string.key_start_time_min), 0));
        jsonObject.put(getString(R.string.key_end_time_hour), private_prefs.getInt(getString(R.string.key_end_time_hour), 0));
        jsonObject.put(getString(R.string.key_end_time_min), private_prefs.getInt(getString(R.string.key_end_time_min), 0));
        // 0x7F sets the low seven bits, so an unset weekday mask means all seven days are enabled.
        jsonObject.put(getString(R.string.key_weekdays_detection), private_prefs.getInt(getString(R.string.key_weekdays_detection), 0x7F));
        jsonObject.put(getString(R.string.key_log_space), prefs.getString(getString(R.string.key_log_space), "500"));
        jsonObject.put(getString(R.string.key_event_space), prefs.getString(getString(R.string.key_event_space), "500"));

        cameraSettings = jsonObject.toString();
    }

    /**
     * Reads the current values from both preference stores into a JSON object and serializes it
     * for comparison with cameraSettings. Changes made in the dialogs count because they write to
     * the private file before this runs.
     */
    private String generateSettingsString() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(getString(R.string.key_video_resolution), prefs.getString(getString(R.string.key_video_resolution), "480p"));
        jsonObject.put(getString(R.string.key_compression_quality_bool), private_prefs.getBoolean(getString(R.string.key_compression_quality_bool), false));
        jsonObject.put(getString(R.string.key_rotate_image_degree), prefs.getString(getString(R.string.key_rotate_image_degree), "0"));
        jsonObject.put(getString(R.string.key_motion_sensitivity), private_prefs.getInt(getString(R.string.key_motion_sensitivity), 25));
        jsonObject.put(getString(R.string.key_exposure_compensation), prefs.getFloat(getString(R.string.key_exposure_compensation), 0));
        jsonObject.put(getString(R.string.key_disable_audio), prefs.getBoolean(getString(R.string.key_disable_audio), false));
        jsonObject.put(getString(R.string.key_save_power), prefs.getBoolean(getString(R.string.key_save_power), false));
        jsonObject.put(getString(R.string.key_play_siren), prefs.getBoolean(getString(R.string.key_play_siren), false));
        jsonObject.put(getString(R.string.key_auto_start), prefs.getBoolean(getString(R.string.key_auto_start), false));
        jsonObject.put(getString(R.string.key_email_alert), prefs.getBoolean(getString(R.string.key_email_alert), false));
        jsonObject.put(getString(R.string.key_night_vision), prefs.getBoolean(getString(R.string.key_night_vision), false));
        jsonObject.put(getString(R.string.key_enable_auto_detection), private_prefs.getBoolean(getString(R.string.key_enable_auto_detection), false));
        jsonObject.put(getString(R.string.key_start_time_hour), private_prefs.getInt(getString(R.string.key_start_time_hour), 0));
        jsonObject.put(getString(R.string.key_start_time_min), private_prefs.getInt(getString(R.string.key_start_time_min), 0));
        jsonObject.put(getString(R.string.key_end_time_hour), private_prefs.getInt(getString(R.string.key_end_time_hour), 0));
        jsonObject.put(getString(R.string.key_end_time_min), private_prefs.getInt(getString(R.string.key_end_time_min), 0));
        jsonObject.put(getString(R.string.key_weekdays_detection), private_prefs.getInt(getString(R.string.key_weekdays_detection), 0x7F));
        jsonObject.put(getString(R.string.key_log_space), prefs.getString(getString(R.string.key_log_space), "500"));
        jsonObject.put(getString(R.string.key_event_space), prefs.getString(getString(R.string.key_event_space), "500"));

        return jsonObject.toString();
    }

    @Override
    public void onBackPressed() {
        String secondSettings = generateSettingsString();
        if (!cameraSettings.equals(secondSettings)) {
            cameraSettings = secondSettings;
            Intent resultIntent = getIntent();
            if (cameraId != null) {
                resultIntent.putExtra("EXTRA_CAMERA_ID", cameraId);
            }
            setResult(RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         final Preference preference) {
        // Only the siren checkbox triggers the preview, and only when it reports checked;
        // unchecking plays nothing.
        if (preference == mPlaySiren) {
            if (mPlaySiren.isChecked()) {
                // A new pool for each click, holding up to five streams; the one of the click
                // before is released. Playback waits for the load callback, because play before
                // loading finishes returns 0 and produces no sound.
                if (sirenPool != null) sirenPool.release();
                final SoundPool sp = sirenPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                final int siren = sp.load(getApplicationContext(), R.raw.siren, 1);
                sp.setOnLoadCompleteListener(new OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId,
                                               int status) {
                        LogManager.d("Preference", "siren = " + siren);
                        // Plays at 0.99 volume on both channels, priority 0, no loop (0) and
                        // normal rate 1.0; the listener fires once for the single sample loaded.
                        sp.play(siren, 0.99f, 0.99f, 0, 0, 1.0f);
                    }
                });
            }
        }
        // The superclass still handles the click, so default preference behavior is kept.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Shows the detection-schedule dialog. Weekday toggles write the bitmask immediately, while
     * the enable flag and the start and end times are saved only when the dialog is dismissed.
     */
    private void createAutoDetectionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_auto_detection);

        // The local prefs shadows the field but opens the same private file, so values written
        // here are the ones the snapshot reads.
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.key_prefs), Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        final TimePicker s_tp = dialog.findViewById(R.id.StartTimePicker);
        s_tp.setCurrentHour(prefs.getInt(getString(R.string.key_start_time_hour), 0));
        s_tp.setCurrentMinute(prefs.getInt(getString(R.string.key_start_time_min), 0));
        final TimePicker e_tp = dialog.findViewById(R.id.EndTimePicker);
        e_tp.setCurrentHour(prefs.getInt(getString(R.string.key_end_time_hour), 0));
        e_tp.setCurrentMinute(prefs.getInt(getString(R.string.key_end_time_min), 0));
        final CheckBox enable = dialog.findViewById(R.id.EnableSchedule);
        enable.setChecked(prefs.getBoolean(getString(R.string.key_enable_auto_detection), false));

        // The short-weekday array is indexed by Calendar day constants starting at 1 (Sunday),
        // with index 0 unused, hence the DAYS lookup instead of using i directly.
        final String[] shortDaysStrings = DateFormatSymbols.getInstance().getShortWeekdays();
        final LinearLayout week = ((LinearLayout) dialog.findViewById(R.id.weekGroup));
        final ToggleButton[] days = new ToggleButton[7];
        final int[] DAYS = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

        // Bit i of the mask stands for the i-th toggle, starting with Sunday at bit 0.
        int flag = 1;  // SUNDAY = (1<<0), sunday:1, monday:2, tuesday:4, wednesday:8,
        // thursday:16, friday:32, saturday:64, all:127
        int checked = prefs.getInt(getString(R.string.key_weekdays_detection), 0x7F);
        for (int i = 0; i < 7; i++) {
            // The weekGroup layout has to hold seven ToggleButtons as its first children, in
            // Sunday-to-Saturday order, for labels and bits to line up.
            days[i] = (ToggleButton) week.getChildAt(i);
            days[i].setTextOff(shortDaysStrings[DAYS[i]]);
            days[i].setTextOn(shortDaysStrings[DAYS[i]]);
            days[i].setChecked((checked & flag) != 0);
            // flag changes on each pass, so its current value is copied into a final local for the
            // listener to capture.
            final int val = flag;
            days[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The mask is re-read from prefs on every toggle instead of being kept in a
                    // variable; each commit makes the next toggle see the update.
                    int tmp = prefs.getInt(getString(R.string.key_weekdays_detection), 0x7F);
                    if (isChecked) {
                        // Setting a bit, e.g. mask 0x7B with Tuesday's val 4: 0x7B | 4 = 0x7F.
                        editor.putInt(getString(R.string.key_weekdays_detection), tmp | val);
                    } else {
                        // val ^ 0xFF keeps every low-byte bit except this day, e.g. Tuesday 4
                        // gives 0xFB, and 0x7F & 0xFB = 0x7B clears only Tuesday.
                        editor.putInt(getString(R.string.key_weekdays_detection), tmp & (val ^ 0xFF));
                    }
                    editor.commit();
                    LogManager.d("Preference", buttonView.getText().toString() + " is"
                            + (isChecked ? " checked" : " not checked"));
                }
            });
            // Doubling gives the bits 1, 2, 4, 8, 16, 32, 64 for Sunday to Saturday, which sum to
            // 127.
            flag *= 2;
        }

        // Closing the dialog in any way, including back or an outside tap, saves the enable box
        // and both pickers as they stand.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                editor.putBoolean(getString(R.string.key_enable_auto_detection), enable.isChecked());
                // The pickers return hours 0 to 23 and minutes 0 to 59, unboxed into the int
                // prefs.
                editor.putInt(getString(R.string.key_start_time_hour), s_tp.getCurrentHour());
                editor.putInt(getString(R.string.key_start_time_min), s_tp.getCurrentMinute());
                editor.putInt(getString(R.string.key_end_time_hour), e_tp.getCurrentHour());
                editor.putInt(getString(R.string.key_end_time_min), e_tp.getCurrentMinute());
                editor.commit();
            }

        });

        dialog.show();
    }

    /**
     * Edits the colon-separated share list in a dialog. A HashSet keeps the working list free of
     * duplicates, the table rows mirror it, and the list is written back only when the dialog is
     * dismissed and the joined string has changed.
     */
    private void createShareViewDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.pref_share_live_view));
        dialog.setContentView(R.layout.dialog_share_view);

        final SharedPreferences prefs = getSharedPreferences(getString(R.string.key_prefs), Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();

        final String oldShareList = prefs.getString(getString(R.string.key_shareview), "");
        final String [] shareViewEmailList = oldShareList.split(":");
        final HashSet<String> listSet = new HashSet<String>();

        LogManager.d("Preference", "share to " + shareViewEmailList.length + " google accounts");
        for (int i = 0 ; i < shareViewEmailList.length; i++) {
            // Empty pieces are skipped, so an empty stored string gives an empty set.
            if (shareViewEmailList[i].length() > 0) {
                LogManager.d("Preference", shareViewEmailList[i]);
                listSet.add(shareViewEmailList[i]);
            }
        }

        final TableLayout sharelist = dialog.findViewById(R.id.sharetolist);
        // HashSet iteration order is unspecified, so rows may not appear in the stored order.
        for (final String sharedAccount : listSet) {
            final TableRow tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextView t = new TextView(this);
            t.setText(sharedAccount);
            t.setTextSize(14);
            // Weights of 3 for the text and 1 for the delete box give the address about three
            // quarters of the row width.
            t.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 3f));
            tr.addView(t);

            final CheckBox deleteBox = new CheckBox(this);
            deleteBox.setText(getString(R.string.menu_delete));
            deleteBox.setTextSize(14);
            deleteBox.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            // The delete box works as a button: the first click removes the address from the set
            // and its row from the table.
            deleteBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listSet.remove(sharedAccount);
                    sharelist.removeView(tr);
                }
            });

            tr.addView(deleteBox);
            sharelist.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        final EditText txtShareTo = dialog.findViewById(R.id.txtshareto);
        View add = dialog.findViewById(R.id.addtoshare);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed address is lowercased, so differently cased entries of the same
                // address collapse to one set entry.
                final String accountName = txtShareTo.getText().toString().toLowerCase();

                if (accountName.isEmpty())
                    return;

                LogManager.d("Preference", accountName);
                // add returns false for a duplicate, so no second row is created; the input field
                // is not cleared either way.
                if (listSet.add(accountName)) {
                    final TableRow tr = new TableRow(CameraPreference.this);
                    tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    tr.setPadding(10, 10, 10, 10);
                    TextView t = new TextView(CameraPreference.this);
                    t.setText(accountName);
                    t.setTextSize(14);
                    t.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 3f));
                    tr.addView(t);

                    final CheckBox deleteBox = new CheckBox(CameraPreference.this);
                    deleteBox.setText(getString(R.string.menu_delete));
                    deleteBox.setTextSize(14);
                    deleteBox.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    deleteBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listSet.remove(accountName);
                            sharelist.removeView(tr);
                        }
                    });
                    tr.addView(deleteBox);

                    sharelist.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });

        View removeAll = dialog.findViewById(R.id.removeall);
        // Clears both the set and every table row; nothing is saved until dismiss.
        removeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSet.clear();
                sharelist.removeAllViews();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Rejoins the set with a trailing colon after each trimmed address, e.g. {a, b}
                // gives "a:b:", the same form the split above reads.
                StringBuilder sb = new StringBuilder();
                for (final String email: listSet) {
                    sb.append(email.trim()).append(":");
                }
                // Writes and shows the restart toast only when the joined string differs from the
                // stored one; apply saves asynchronously, unlike the commits used elsewhere.
                if (sb.toString().compareTo(prefs.getString(getString(R.string.key_shareview), "")) != 0) {
                    editor.putString(getString(R.string.key_shareview), sb.toString());
                    editor.apply();
                    Toast.makeText(getApplicationContext(), R.string.pref_share_live_view_restart_toast,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns whether the app may draw over other apps. When it may not, the system
     * overlay-permission page for this package is opened first, but the return value is read at
     * once, so it is still false in that case.
     */
    public boolean checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (!Settings.canDrawOverlays(this)) {
            /** if not construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            /** request permission via start activity for result */
            startActivityForResult(intent, REQUEST_CODE);
        }
        return Settings.canDrawOverlays(this);
    }
}
