/*
 * Base for the app's activities: every subclass that keeps these overrides takes its screen
 * orientation from Config at creation and reports each resume and pause to UMengUtils.
 */
package com.zentatia.vpai.app;

import android.app.Activity;
import android.os.Bundle;

import com.zentatia.vpai.Config;
import com.zentatia.vpai.util.UMengUtils;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Config.instance().getRequestedOrientation());
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMengUtils.recordOnResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UMengUtils.recordOnPause(this);
	}
	

}
