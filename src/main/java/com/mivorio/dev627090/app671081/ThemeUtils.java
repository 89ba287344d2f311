package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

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

	/**
	 * The context styled with the theme style styleResId on top of context's theme.
	 */
	public static Context getThemedContext(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	/**
	 * The theme's primary text color, the one readable on its background.
	 */
	public static int getTextColor(Context themedContext) {
		return getAttrColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * activeColor as the theme shows inactive controls: faded by its disabled alpha.
	 */
	public static int getInactiveColor(Context themedContext, int activeColor) {
		TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
	}
}
