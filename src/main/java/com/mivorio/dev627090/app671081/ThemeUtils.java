package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values of the current theme's attributes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The color the theme gives attr, or 0 when it gives none.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource id (a style, a drawable ...) the theme gives attr, or 0 when it gives none.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}
}
