/*
 * Shows the quick guide and a start button whose label keeps its own letter case, because the
 * all-caps transformation is removed.
 */
package com.mivelor.cam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class QuickGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_guide);
		Button startButton = findViewById(R.id.startbt);
		startButton.setTransformationMethod(null);
		startButton.setOnClickListener(new StartClickListener(this));
		
	}
	
}
