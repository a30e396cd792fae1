package com.mivelor.cam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

/**
 * Launcher splash and tutorial pager, which can hand off to LoginMain.
 */
public class SlideShow extends FragmentActivity {

	 private ViewPager pager;
	 private Timer exitTimer = null;
	 /**
	  * Static, so it applies to every instance. When true, only the first slide is built and no
	  * page indicator is bound.
	  */
	 public static boolean hideTutorial = false;
	 private Runnable finishRunnable = new FinishRunnable(this);
	 SlidePagerAdapter pagerAdapter;
	 PageIndicator pageIndicator;

	 /**
	  * Cancels a pending exit so the timer cannot fire after the user leaves.
	  */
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

        // When the launcher starts this into a task that already has activities, it finishes so
        // the existing task resumes instead of a new splash.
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
		// launchLogin calls finish(), which does not return. The rest of onCreate still builds the
		// layout.
		if (!prefs.getBoolean(getString(R.string.key_slideshow), true)){
			launchLogin();
		}
	 	setContentView(R.layout.activity_slide_show);
	 	Typeface type = Typeface.createFromAsset(getAssets(),"script_mt_bold.ttf");
	 	TextView splash_text = (TextView) findViewById(R.id.splash_text);
	 	splash_text.setTypeface(type);
	 	Button startButton = (Button) findViewById(R.id.startbt);
	 	startButton.setTransformationMethod(null);
	 	startButton.setOnClickListener(new SlideStartListener(this));
		List<Fragment> fragments = buildFragments();
		pagerAdapter = new SlidePagerAdapter(this, super.getSupportFragmentManager(), fragments);
		pager = (ViewPager) findViewById(R.id.slidepager);
		pager.setAdapter(pagerAdapter);
		// Bind the page indicator to the pager

		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		if (!hideTutorial){
			pageIndicator.setViewPager(pager);
		}
		LogManager.debug("SlideShow", "onCreate");
	};

	private List<Fragment> buildFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(SlideFragment.newInstance(0, this));
		if (!hideTutorial){
			fragments.add(SlideFragment.newInstance(1, this));
			fragments.add(SlideFragment.newInstance(2, this));
		}
		return fragments;
	}

	/**
	 * Timer.schedule takes the delay in milliseconds. Any earlier timer is cancelled first so only
	 * one exit is pending.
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
	 * The Timer runs on its own thread, so finishing is posted to the UI thread.
	 */
	final void runFinish() {
			runOnUiThread(finishRunnable);
	}


	public void launchLogin(){
		LogManager.debug("SlideShow", "start examplecam now");
		Intent intent = new Intent(SlideShow.this, LoginMain.class);
		startActivity(intent);
		finish();
	}
}
