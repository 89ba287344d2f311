/*
 * Robolectric tests of the app's entry point. The launcher activity is found through the
 * MAIN/LAUNCHER intent, as the system finds it, and started through its lifecycle. The tests then
 * check its soundboard list, what a row tap opens and how it handles Up.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The app starts as Android starts it: the Application from the manifest, then the screen that
 * answers MAIN/LAUNCHER, which lists the soundboards. Run alone, it prints that list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Resolves the launcher through the package manager, asserts it is LauncherActivity, and
	 * builds it with that very intent. get(0) fails the test when nothing matches, and setup()
	 * carries the activity through create, start and resume.
	 */
	static LauncherActivity startLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.mivorio.dev627090.app671081");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		assertEquals(LauncherActivity.class.getName(), launcher.activityInfo.name);
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
				main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		return controller.setup().get();
	}

	@Test
	public void launcherListsTheSoundboardsAndOpensTheOneTapped() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		LauncherActivity launcher = startLauncher();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// The list must hold 30 boards, and its first and last rows are checked against the
		// activity titles of Audio197490 and Audio197519.
		assertEquals(30, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println(list.getAdapter().getItem(i));
		assertEquals(launcher.getString(R.string.Audio197490_activity_title), list.getAdapter().getItem(0));
		assertEquals(launcher.getString(R.string.Audio197519_activity_title), list.getAdapter().getItem(29));

		// Tapping row 5 must start Audio197495, which ties list positions to board screens.
		shadowOf(list).performItemClick(5);
		assertEquals("com.mivorio.dev627090.app671081.Audio197495",
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLauncherHasNoParentToGoUpTo() {
		LauncherActivity launcher = startLauncher();
		MenuItem home = new RoboMenuItem(android.R.id.home);
		// Up on the top screen must start nothing, so no started activity is recorded.
		launcher.onOptionsItemSelected(home);
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
	}
}
