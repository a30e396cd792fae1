/*
 * Launch screen that shows a splash page and, unless hideTutorial is set, two tutorial pages in a
 * ViewPager with a circle indicator, then opens OnBoardingActivity. Sign-in opens at once when
 * key_slideshow is false, or from the start button, which also sets that flag false. With the
 * tutorial hidden it also opens from the splash after a delay, when ExitTimerTask posts
 * FinishRunnable to the UI thread. Back cancels any pending timer, so the timer can't open sign-in
 * afterwards.
 */
package com.mivelor.cam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launcher splash and tutorial pager, which can hand off to OnBoardingActivity.
 */
public class SlideShow extends FragmentActivity {

	 private ViewPager pager;
	 private Timer exitTimer = null;
	 public static boolean hideTutorial = false;
	 private Runnable finishRunnable = new FinishRunnable(this);
	 SlidePagerAdapter pagerAdapter;
	 PageIndicator pageIndicator;

	 @Override
	 public void onBackPressed() {
		super.onBackPressed();
		if (exitTimer != null) {
			exitTimer.cancel();
			exitTimer.purge();
			exitTimer = null;
		}
		finish();
	 }

	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent;
        String action;

        // A launcher start while this activity isn't the task root means the app's task already
        // exists, so finishing here returns the user to it instead of showing a new splash.
        if (!isTaskRoot()) {
            intent = getIntent();
            action = intent.getAction();

            final boolean isMainAction = (action != null && action.equals(Intent.ACTION_MAIN));
            final boolean hasCategoryLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER);

            if (isMainAction && hasCategoryLauncher) {
                finish();
                return;
            }
        }
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// key_slideshow defaults to true, so the slides show on first run; false goes straight to
		// sign-in.
		if (!prefs.getBoolean(getString(R.string.key_slideshow), true)){
			launchLogin();
		}
	 	setContentView(R.layout.activity_slide_show);
	 	Typeface type = Typeface.createFromAsset(getAssets(),"script_mt_bold.ttf");
	 	TextView splash_text = findViewById(R.id.splash_text);
	 	splash_text.setTypeface(type);
	 	Button startButton = findViewById(R.id.startbt);
	 	startButton.setTransformationMethod(null);
	 	startButton.setOnClickListener(new SlideStartListener(this));
		List<Fragment> fragments = buildFragments();
		pagerAdapter = new SlidePagerAdapter(this, super.getSupportFragmentManager(), fragments);
		pager = findViewById(R.id.slidepager);
		pager.setAdapter(pagerAdapter);
		// Bind the page indicator to the pager

		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator is bound only when there are tutorial pages to step through.
		if (!hideTutorial){
			pageIndicator.setViewPager(pager);
		}
		LogManager.debug("SlideShow", "onCreate");
	};

	private List<Fragment> buildFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(SlideFragment.newInstance(0, this));
		// Page 0 is always present; pages 1 and 2 are added only when the tutorial shows.
		if (!hideTutorial){
			fragments.add(SlideFragment.newInstance(1, this));
			fragments.add(SlideFragment.newInstance(2, this));
		}
		return fragments;
	}

	/**
	 * delay is in milliseconds, as Timer.schedule takes it. Any earlier timer is cancelled first,
	 * so only the latest request fires, and each call makes a new Timer thread.
	 */
	public void scheduleExit(int delay){
		if (exitTimer != null){
			exitTimer.cancel();
			exitTimer.purge();
			exitTimer = null;
		}
		exitTimer = new Timer();
		exitTimer.schedule(new ExitTimerTask(this), delay);
		LogManager.debug("SlideShow", "show app in " + delay + " sec");
	}

	/**
	 * Timer tasks run on the timer's own thread, so the hand-off is posted to the UI thread.
	 */
	final void runFinish() {
			runOnUiThread(finishRunnable);
	}


	/**
	 * finish() removes the splash, so Back from sign-in doesn't return to it.
	 */
	public void launchLogin(){
		LogManager.debug("SlideShow", "start examplecam now");
		Intent intent = new Intent(SlideShow.this, OnBoardingActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * One page of SlideShow: 0 is the splash, 1 and 2 the tutorial. When the tutorial is hidden the
	 * splash is the only page, and it hands on to sign-in by itself after a short wait.
	 */
	public static class SlideFragment extends Fragment {

		private static final String ARG_PAGE = "page";
		private static final int SPLASH_DELAY_MS = 3000;

		public static Fragment newInstance(int page, SlideShow activity) {
			SlideFragment fragment = new SlideFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PAGE, page);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			int page = getArguments().getInt(ARG_PAGE);
			TextView text = new TextView(getContext());
			text.setGravity(Gravity.CENTER);
			text.setTextSize(24);
			// Page 0 shows the app title; pages 1 and 2 show "1 / 2" and "2 / 2".
			text.setText(page == 0 ? getString(R.string.app_title) : page + " / 2");
			// Only the splash schedules the exit, and only when it is the sole page; recreating
			// its view schedules again, which replaces the earlier timer.
			if (page == 0 && SlideShow.hideTutorial) {
				((SlideShow) getActivity()).scheduleExit(SPLASH_DELAY_MS);
			}
			return text;
		}
	}

	/**
	 * SlideShow's start button: the slides are not shown again (key_slideshow), and sign-in opens.
	 */
	public static class SlideStartListener implements View.OnClickListener {

		private SlideShow activity;

		public SlideStartListener(SlideShow activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// commit is synchronous, so the flag is saved before sign-in opens.
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean(activity.getString(R.string.key_slideshow), false).commit();
			activity.launchLogin();
		}
	}

	/**
	 * Ends SlideShow on the UI thread (posted by runFinish) by handing on to sign-in.
	 */
	public static class FinishRunnable implements Runnable {

		private SlideShow activity;

		public FinishRunnable(SlideShow activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The hand-off is skipped if the activity is already finishing, as after Back or an
			// earlier launchLogin.
			if (!activity.isFinishing()) {
				activity.launchLogin();
			}
		}
	}

	/**
	 * SlideShow's exit timer: on the timer thread, asks the activity to finish on its UI thread.
	 */
	public static class ExitTimerTask extends TimerTask {

		private SlideShow activity;

		public ExitTimerTask(SlideShow activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.runFinish();
		}
	}
}
