/*
 * Reads and writes string values in private SharedPreferences files. It lazily loads the cached
 * config JSON into the static appSettings, and an empty object stands in when the stored text is
 * missing or is not a JSON object.
 */
package com.cydetix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference files and keys, the loaded config and the helpers around them.
 */
public class Config {

	public static final String CacheFile = "cache";
	public static final String configFile = "config";
	public static final String configName = "config";
	public static final String configLaunchName = "configLaunch";

	/**
	 * The loaded config. getAppSettings fills it from the cached copy until MainActivity loads one.
	 */
	public static JSONObjectUtility appSettings;

	public static JSONObjectUtility getAppSettings(Context context) {
		if (appSettings == null) {
			appSettings = new JSONObjectUtility(getPreference(context, configFile, configName));
			if (appSettings.data == null) {
				appSettings = new JSONObjectUtility();
			}
		}
		return appSettings;
	}

	private static SharedPreferences preferences(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static void setPreference(Context context, String file, String name, String value) {
		// commit writes synchronously, so a read right after it sees the new value.
		preferences(context, file).edit().putString(name, value).commit();
	}

	public static String getPreference(Context context, String file, String name) {
		return preferences(context, file).getString(name, "");
	}

	public static void removePreference(Context context, String file, String name) {
		preferences(context, file).edit().remove(name).commit();
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp gives round(4.5) = 5.
	 */
	public static int dipTopx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
