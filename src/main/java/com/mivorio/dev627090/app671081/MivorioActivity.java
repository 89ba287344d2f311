package com.mivorio.dev627090.app671081;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of every screen: the subclass sets its content view, gets the toolbar as its action bar
 * (colored with the theme's colorPrimary, then handed to onToolbarSwatchReady) and, when its parent
 * is reachable, the up arrow back to the first of its parent classes.
 */
public abstract class MivorioActivity extends Activity {

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Class names of the screens that up leads to, the first one preferred.
	 */
	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Called once the screen is created, with the toolbar's color (-1 for none) and its text color
	 * (-1: take it from the toolbar theme).
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/**
	 * What the screen keeps across a configuration change; getLastNonConfigurationInstance() hands
	 * it back.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setBackgroundColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				setActionBar(toolbar);
				getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int swatchColor = isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1;
		if (getHandleCustomWindowColor() && swatchColor != -1)
			getWindow().setStatusBarColor(swatchColor);
		onToolbarSwatchReady(swatchColor, -1);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu once it has inflated its own items.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen can go up to its parent.
	 */
	public static class ActivityHelper {
		/**
		 * True when the activity names a parent class that this package holds as a screen. uiStyle
		 * is the style the up arrow is drawn in; every style shows it.
		 */
		public boolean isReachable(MivorioActivity activity, String uiStyle) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0)
				return false;
			Intent intent = new Intent();
			intent.setClassName(activity, parents[0]);
			return activity.getPackageManager().resolveActivity(intent, 0) != null;
		}
	}
}
