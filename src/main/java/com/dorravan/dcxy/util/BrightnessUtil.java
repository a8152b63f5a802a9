/*
 * Reads and writes the system-wide brightness mode through Settings.System, and sets the
 * brightness of one activity window through its layout params. Mode changes persist after the
 * activity is gone, while the window value lasts only as long as that window.
 */
package com.dorravan.dcxy.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

public class BrightnessUtil {
	// 是否开启了自动亮度
	public static boolean isAutoBrightness(ContentResolver resolver) {
		// Falls back to manual when the mode setting is absent, so a missing value reads as not
		// automatic.
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	// 系统屏幕亮度 (0-255)
	public static int getScreenBrightness(Activity activity) {
		// Falls back to 255, full brightness, when the setting is missing.
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	public static void stopAutoBrightness(Activity activity) {
		// On newer Android versions, writing system settings needs the write-settings permission;
		// without it, putInt throws a SecurityException.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	// 设置当前窗口亮度
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Scales 0-255 to the window's 0.0-1.0 fraction: 255 gives 1.0, and 120 gives about 0.47.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}
}
