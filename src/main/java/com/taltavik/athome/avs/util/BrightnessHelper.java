package com.taltavik.athome.avs.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets the brightness of one activity's window, leaving the system setting alone.
 */
public class BrightnessHelper {

	/**
	 * brightness runs from 0 (darkest) to 255 (full); a negative value gives the window back to
	 * the system brightness.
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		if (brightness < 0) {
			attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			attrs.screenBrightness = Math.min(brightness, 255) / 255f;
		}
		activity.getWindow().setAttributes(attrs);
	}
}
