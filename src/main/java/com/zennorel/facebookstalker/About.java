/*
 * Shows the about screen: the activity only inflates activity_about as its content view.
 */
package com.zennorel.facebookstalker;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
