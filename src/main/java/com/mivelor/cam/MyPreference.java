/*
 * Settings screen built from R.xml.preference that keeps each list's summary equal to its current
 * label. Some choices also become values that other code reads from the private prefs file named
 * by key_prefs: motion sensitivity as a number, compression as a boolean, event notification as a
 * NOTIFICATION_* index, and the auto-detection schedule. The lists' own values live in the default
 * shared preferences, where onCreate reads most of the initial summaries. The static listener
 * classes hold the activity and, where they write, one shared Editor, and each commits as soon as
 * it writes.
 */
package com.mivelor.cam;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class MyPreference extends PreferenceActivity {
	private CheckBoxPreference playSiren;
	private CheckBoxPreference emailAlert;
	private CheckBoxPreference disableAudio;
	ListPreference motionSensitivity;
	ListPreference videoResolution;
	ListPreference rotateDegree;
	ListPreference compressionQuality;
	ListPreference eventNotification;
	SharedPreferences prefs;
	private Preference autoDetection;
	private SharedPreferences defaultPrefs;

	private boolean initialized = false;
	private boolean visible = true;

	/**
	 * Stored under key_event_notification_index; a missing value counts as NOTIFICATION_BEEP, both
	 * here and in GcmMessageHandler.
	 */
	public static final int NOTIFICATION_NONE = 0;
	public static final int NOTIFICATION_VIBRATION = 1;
	public static final int NOTIFICATION_BEEP = 2;


	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Holo theme exists only from Honeycomb on, and it has to be set before super.onCreate
		// builds the window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

        prefs = getSharedPreferences(getString(R.string.key_prefs),
                Context.MODE_PRIVATE);

		// This one editor on the private file is shared by the motion, compression and
		// notification listeners.
		Editor editor = prefs.edit();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor defaultEditor = defaultPrefs.edit();
		

		disableAudio = (CheckBoxPreference) findPreference(getString(R.string.key_disable_audio));
		playSiren = (CheckBoxPreference) findPreference(getString(R.string.key_play_siren));
		emailAlert = (CheckBoxPreference) findPreference(getString(R.string.key_email_alert));
		
		autoDetection = findPreference(getString(R.string.key_auto_detection));
		autoDetection.setOnPreferenceClickListener(new AutoDetectionClickListener(this));
		
		rotateDegree = (ListPreference) findPreference(getString(R.string.key_rotate_image_degree));
		// Summaries start from the stored list values, with defaults for a fresh install: rotation
		// "0", resolution "480p" and the medium sensitivity label.
		rotateDegree.setSummary(defaultPrefs.getString(getString(R.string.key_rotate_image_degree), "0"));
		rotateDegree.setOnPreferenceChangeListener(new RotateChangeListener(this));
		
		// set ListBox summary
		motionSensitivity = (ListPreference) findPreference(getString(R.string.key_motion_sensitivity));
		motionSensitivity.setOnPreferenceChangeListener(new MotionChangeListener(this, editor));
		motionSensitivity.setSummary(defaultPrefs.getString(getString(R.string.key_motion_sensitivity), getString(R.string.cq_medium)));
		
		videoResolution = (ListPreference) findPreference(getString(R.string.key_video_resolution));
		videoResolution.setOnPreferenceChangeListener(new VideoResolutionChangeListener(this));
		String res = defaultPrefs.getString(getString(R.string.key_video_resolution), "480p");
		videoResolution.setSummary(res);
		
		compressionQuality = (ListPreference) findPreference(getString(R.string.key_compression_quality));
		compressionQuality.setOnPreferenceChangeListener(new CompressionChangeListener(this, editor));
		String str;
		// Compression's summary is rebuilt from the private boolean: true shows the high label,
		// and false or missing shows the low one.
		if (prefs.getBoolean(getString(R.string.key_compression_quality_bool), false)) {
			str = getString(R.string.cq_high);
		} else {
			str = getString(R.string.cq_low);
		}
		compressionQuality.setSummary(str);
		
		eventNotification = (ListPreference) findPreference(getString(R.string.key_event_notification));
		eventNotification.setOnPreferenceChangeListener(new NotificationChangeListener(this, editor));
		
		// A stored 2 shows beep and 1 shows vibration; 0 or any other number shows none, and a
		// missing value shows beep.
		if (prefs.getInt(
				getString(R.string.key_event_notification_index), NOTIFICATION_BEEP) == NOTIFICATION_BEEP){
			str = getString(R.string.notification_beep);
		}else if (prefs.getInt(
				getString(R.string.key_event_notification_index), NOTIFICATION_BEEP) == NOTIFICATION_VIBRATION){
			str = getString(R.string.notification_vibration);
		}else{
			str = getString(R.string.notification_none);
		}
		eventNotification.setSummary(str);
		
		
		// Commit the edits!
		defaultEditor.commit();
	}
	
	/**
	 * Builds a fresh schedule dialog on each call and fills it from the private prefs, so missing
	 * times start at 00:00 and the schedule starts off.
	 */
	final void showAutoDetectionDialog(){
		final Dialog autoDetectionDialog = new Dialog(this);
		autoDetectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		autoDetectionDialog.setContentView(R.layout.dialog_auto_detection);

		final SharedPreferences prefs = getSharedPreferences(getString(R.string.key_prefs),
                Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();

		final TimePicker alarmTimePicker = autoDetectionDialog.findViewById(R.id.StartTimePicker);
		alarmTimePicker.setCurrentHour(prefs.getInt(getString(R.string.key_start_time_hour), 0));
		alarmTimePicker.setCurrentMinute(prefs.getInt(getString(R.string.key_start_time_min), 0));

		final TimePicker alarmEndTimePicker = autoDetectionDialog.findViewById(R.id.EndTimePicker);
		alarmEndTimePicker.setCurrentHour(prefs.getInt(getString(R.string.key_end_time_hour), 0));
		alarmEndTimePicker.setCurrentMinute(prefs.getInt(getString(R.string.key_end_time_min), 0));


		final CheckBox enableDetection = (CheckBox) autoDetectionDialog
                .findViewById(R.id.EnableSchedule);
        enableDetection.setChecked(prefs.getBoolean(getString(R.string.key_enable_auto_detection),
				false));
		// getShortWeekdays is indexed by Calendar day constants (SUNDAY is 1), so dows maps the
		// seven buttons, in layout order, to Sunday through Saturday.
		final String[] weekdays = DateFormatSymbols.getInstance()
				.getShortWeekdays();
        LinearLayout weekday = autoDetectionDialog.findViewById(R.id.weekGroup);
		final ToggleButton[] dayButtons = new ToggleButton[7];
        int[] dows = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
		// One bit per day: Sunday 1, Monday 2, up to Saturday 64. The default 255 sets all seven
		// and one unused bit, so a fresh schedule covers every day; 62 would mean Monday to
		// Friday.
		int bits = prefs.getInt(getString(R.string.key_weekdays_detection),
				255);
		int value = 1;
		for (int i = 0; i < 7; i++) {
            dayButtons[i] = (ToggleButton) weekday.getChildAt(i);
            dayButtons[i].setTextOff(weekdays[dows[i]]);
            dayButtons[i].setTextOn(weekdays[dows[i]]);

            // The state is set before the listener is attached, so filling the buttons doesn't
            // write back to prefs.
            dayButtons[i].setChecked((bits & value) != 0);

            dayButtons[i].setOnCheckedChangeListener(new WeekdayCheckListener(this, prefs, editor, value));
            // value doubles on each pass, giving 1, 2, 4, up to 64 for the seventh button.
            value *= 2;

		}

		autoDetectionDialog
				.setOnDismissListener(new AutoDetectionDismissListener(this, editor, enableDetection, alarmTimePicker, alarmEndTimePicker));
		autoDetectionDialog.show();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
         // Only a click that leaves the siren box checked plays a preview. The sound loads
         // asynchronously and SirenLoadListener plays it once loading finishes.
         if (preference == playSiren && playSiren.isChecked())
         {
 			SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
 			int siren = sp.load(getApplicationContext(), R.raw.siren, 1);
 			sp.setOnLoadCompleteListener(new SirenLoadListener(this, siren, sp));
         }
         return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@SuppressLint("NewApi")
	private Camera openCamera(int id) {
		Camera result = null;
		try {
			if (android.os.Build.VERSION.SDK_INT >= 9)
				result = Camera.open(id);
			else
				result = Camera.open();
		} catch (Exception e) {
		}
		
		return result;
	}

	/**
	 * MyPreference: the schedule entry opens the schedule dialog.
	 */
	static class AutoDetectionClickListener implements Preference.OnPreferenceClickListener {

		private MyPreference activity;

		AutoDetectionClickListener(MyPreference activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			activity.showAutoDetectionDialog();
			// Returning true marks the click as handled.
			return true;
		}
	}

	/**
	 * MyPreference: a new rotation applies at once to the viewer's image and shows as the summary.
	 */
	static class RotateChangeListener implements Preference.OnPreferenceChangeListener {

		private MyPreference activity;

		RotateChangeListener(MyPreference activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String) newValue;
			// The list value is parsed as an integer, so it has to be a whole number such as "90";
			// returning true lets the list store it.
			UserService.RotateDegree = Integer.valueOf(value);
			activity.rotateDegree.setSummary(value);
			return true;
		}
	}

	/**
	 * MyPreference: the sensitivity label is kept by the list itself; the number the camera uses
	 * (low 10, medium-low 20, medium 25, medium-high 35, high 50) goes to the private prefs file.
	 */
	static class MotionChangeListener implements Preference.OnPreferenceChangeListener {

		private MyPreference activity;
		private SharedPreferences.Editor editor;

		MotionChangeListener(MyPreference activity, SharedPreferences.Editor editor) {
			this.activity = activity;
			this.editor = editor;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String) newValue;
			activity.motionSensitivity.setSummary(value);
			int sensitivity;
			if (value.equals(activity.getString(R.string.cq_low))) {
				sensitivity = 10;
			} else if (value.equals(activity.getString(R.string.cq_medium_low))) {
				sensitivity = 20;
			} else if (value.equals(activity.getString(R.string.cq_medium))) {
				sensitivity = 25;
			} else if (value.equals(activity.getString(R.string.cq_medium_high))) {
				sensitivity = 35;
			} else if (value.equals(activity.getString(R.string.cq_high))) {
				sensitivity = 50;
			} else {
				// The summary already changed above, so an unknown label still shows while the
				// stored number keeps its old value.
				return true;
			}
			// The number is stored under the same key name as the list's label, but in the private
			// file, so the two values don't collide.
			editor.putInt(activity.getString(R.string.key_motion_sensitivity), sensitivity);
			editor.commit();
			return true;
		}
	}

	/**
	 * MyPreference: the chosen resolution shows as the summary.
	 */
	static class VideoResolutionChangeListener implements Preference.OnPreferenceChangeListener {

		private MyPreference activity;

		VideoResolutionChangeListener(MyPreference activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			activity.videoResolution.setSummary((String) newValue);
			return true;
		}
	}

	/**
	 * MyPreference: only the high label turns key_compression_quality_bool on.
	 */
	static class CompressionChangeListener implements Preference.OnPreferenceChangeListener {

		private MyPreference activity;
		private SharedPreferences.Editor editor;

		CompressionChangeListener(MyPreference activity, SharedPreferences.Editor editor) {
			this.activity = activity;
			this.editor = editor;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String) newValue;
			// The label itself is kept in the default prefs by the list; only the boolean goes to
			// the private file, and onCreate reads that back for the summary.
			activity.compressionQuality.setSummary(value);
			editor.putBoolean(activity.getString(R.string.key_compression_quality_bool),
					value.equals(activity.getString(R.string.cq_high)));
			editor.commit();
			return true;
		}
	}

	/**
	 * MyPreference: the chosen event notification is stored as its index (NOTIFICATION_*) under
	 * key_event_notification_index, where the push handler reads it.
	 */
	static class NotificationChangeListener implements Preference.OnPreferenceChangeListener {

		private MyPreference activity;
		private SharedPreferences.Editor editor;

		NotificationChangeListener(MyPreference activity, SharedPreferences.Editor editor) {
			this.activity = activity;
			this.editor = editor;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String) newValue;
			activity.eventNotification.setSummary(value);
			int type;
			if (value.equals(activity.getString(R.string.notification_beep))) {
				type = MyPreference.NOTIFICATION_BEEP;
			} else if (value.equals(activity.getString(R.string.notification_vibration))) {
				type = MyPreference.NOTIFICATION_VIBRATION;
			} else {
				// Any label other than beep or vibration stores NOTIFICATION_NONE, which makes
				// GcmMessageHandler skip notifications and their downloads.
				type = MyPreference.NOTIFICATION_NONE;
			}
			editor.putInt(activity.getString(R.string.key_event_notification_index), type);
			editor.commit();
			return true;
		}
	}

	/**
	 * MyPreference's schedule dialog: one weekday's toggle sets or clears that day's bit in
	 * key_weekdays_detection (read again on each change, so toggles of several days add up).
	 */
	static class WeekdayCheckListener implements CompoundButton.OnCheckedChangeListener {

		private MyPreference activity;
		private SharedPreferences prefs;
		private SharedPreferences.Editor editor;
		/**
		 * One of 1, 2, 4, up to 64, fixed for this listener's button when the dialog builds it.
		 */
		private int bit;

		WeekdayCheckListener(MyPreference activity, SharedPreferences prefs, SharedPreferences.Editor editor, int bit) {
			this.activity = activity;
			this.prefs = prefs;
			this.editor = editor;
			this.bit = bit;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String key = activity.getString(R.string.key_weekdays_detection);
			// The same default as the dialog that shows the bits.
			int bits = prefs.getInt(key, 255);
			// From a stored 255, unchecking Sunday (bit 1) gives 254, and checking it again gives
			// 255.
			editor.putInt(key, isChecked ? bits | bit : bits & ~bit);
			editor.commit();
		}
	}

	/**
	 * MyPreference's schedule dialog: however it closes, the enable flag and both times are saved.
	 */
	static class AutoDetectionDismissListener implements DialogInterface.OnDismissListener {

		private MyPreference activity;
		private SharedPreferences.Editor editor;
		private CheckBox enable;
		private TimePicker start;
		private TimePicker end;

		AutoDetectionDismissListener(MyPreference activity, SharedPreferences.Editor editor, CheckBox enable,
									 TimePicker start, TimePicker end) {
			this.activity = activity;
			this.editor = editor;
			this.enable = enable;
			this.start = start;
			this.end = end;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			editor.putBoolean(activity.getString(R.string.key_enable_auto_detection), enable.isChecked());
			// getCurrentHour is 0 to 23 whether the picker shows 12- or 24-hour time.
			editor.putInt(activity.getString(R.string.key_start_time_hour), start.getCurrentHour());
			editor.putInt(activity.getString(R.string.key_start_time_min), start.getCurrentMinute());
			editor.putInt(activity.getString(R.string.key_end_time_hour), end.getCurrentHour());
			editor.putInt(activity.getString(R.string.key_end_time_min), end.getCurrentMinute());
			// commit writes synchronously, so the schedule is saved by the time the dialog is
			// gone.
			editor.commit();
		}
	}

	/**
	 * MyPreference: plays the siren preview once it has loaded.
	 */
	static class SirenLoadListener implements SoundPool.OnLoadCompleteListener {

		private MyPreference activity;
		private int soundId;
		private SoundPool soundPool;

		SirenLoadListener(MyPreference activity, int soundId, SoundPool soundPool) {
			this.activity = activity;
			this.soundId = soundId;
			this.soundPool = soundPool;
		}

		@Override
		public void onLoadComplete(SoundPool pool, int sampleId, int status) {
			// Plays the id returned by load once, at almost full volume on both channels, with
			// priority 0, no loop and normal rate.
			soundPool.play(soundId, 0.99f, 0.99f, 0, 0, 1.0f);
		}
	}
}
