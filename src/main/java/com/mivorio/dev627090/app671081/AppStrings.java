package com.mivorio.dev627090.app671081;

import android.content.Context;

/**
 * The app's name as the share text shows it when nothing names a track: a screen looks up the
 * name's string id once and asks for the name with it.
 */
public final class AppStrings {
	private AppStrings() {
	}

	/**
	 * The string id of the app's label.
	 */
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
