package com.dallenia.p2m.sdk.plugin.framework;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Generic class for every plugin activity shown in portrait. Extended GenericActivity
 */
public class GenericPortraitActivity extends GenericActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
	}
}
