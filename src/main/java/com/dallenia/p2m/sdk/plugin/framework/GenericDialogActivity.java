package com.dallenia.p2m.sdk.plugin.framework;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;

/**
 * Generic class for every plugin dialog activity. Extended GenericActivity
 * 
 */
public class GenericDialogActivity extends GenericActivity{

	// The default ratio of the final window height / screen height, on portrait
	protected static final float DEFAULT_PORTRAIT_RATIO = 0.5f;
	// The default ratio of the final window height / screen height, on landscape
	protected static final float DEFAULT_LANDSCAPE_RATIO = 0.75f;

	// Ratio of the final window height / screen height, on portrait
	public float portraitRatio = DEFAULT_PORTRAIT_RATIO;
	
	// Ratio of the final window height / screen height, on landscape
	public float landscapeRatio = DEFAULT_LANDSCAPE_RATIO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// no dimming behind the window
	    getWindow().setDimAmount(0.0f);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Height is recomputed on every resume, so a ratio set earlier or an orientation change
		// takes effect here.
		adjustWindowHeight();
	}

	public void adjustWindowHeight() {

		// get screen size
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();

		// Calculate dialog size depending on orientation
		final int currentOrientation = getResources().getConfiguration().orientation;
		boolean isPortrait;

		// getRealSize gives the full display size, including the areas taken by system bars.
		display.getRealSize(screenSize);

		// Any orientation other than portrait, including undefined, uses the landscape ratio.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}
		// For example, a portrait screen 1920 px tall gives 0.5 × 1920 = 960 px, and a landscape
		// screen 1080 px tall gives 0.75 × 1080 = 810 px. Ratios are not range-checked.
		int height = Math.round((isPortrait ? portraitRatio : landscapeRatio) * screenSize.y);
		// set new layout for dialog
		getWindow().setLayout(LayoutParams.MATCH_PARENT, height);
	}

	/**
	 * Gets the portrait ratio between the dialog height and the screen 
	 * height. This ratio is used to ensure a dialog is shown with the right height.
	 * 
	 * @return the portrait ratio, default is 0.5
	 */
	public float getPortraitRatio() {
		return portraitRatio;
	}

	/**
	 * Sets the portrait ratio between the dialog height and the screen 
	 * height.
	 * 
	 * @param ratio the ratio to set
	 */
	public void setPortraitRatio(float ratio) {
		this.portraitRatio = ratio;
	}

	/**
	 * Gets the landscape ratio between the dialog height and the screen 
	 * height. This ratio is used to ensure a dialog is shown with the right height.
	 * 
	 * @return the landscape ratio, default is 0.75
	 */
	public float getLandscapeRatio() {
		return landscapeRatio;
	}

	/**
	 * Sets the landscape ratio between the dialog height and the screen 
	 * height.
	 * 
	 * @param ratio the ratio to set
	 */
	public void setLandscapeRatio(float ratio) {
		this.landscapeRatio = ratio;
	}

}
