package com.mivorio.dev627090.app671081;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The screens built on SoundboardActivity, through ScreensTest's checks of the jobs they have: their
 * board expanded and saved by its service, then loaded from the file, its title in the toolbar; up to
 * the launcher; a tapped track playing; track info and its error. A screen joins the tests with its
 * line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardActivityTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> screens() {
		return Arrays.asList("Audio197491", "Audio197492", "Audio197493", "Audio197506", "Audio197513");
	}

	private final ScreensTest screen;

	public SoundboardActivityTest(String screen) {
		this.screen = new ScreensTest(screen);
	}

	@Before
	public void setUp() throws Exception {
		screen.setUp();
	}

	@After
	public void tearDown() {
		screen.tearDown();
	}

	@Test
	public void opensWithTheBoardsTracksAndLoadsThemFromTheSavedFileNextTime() throws Exception {
		screen.opensWithTheBoardsTracksExpandedByItsPlaylistService();
		screen.reopensWithTheTracksLoadedFromTheSavedFile();
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		screen.upReturnsToTheLauncher();
	}

	@Test
	public void aTappedTrackPlays() throws Exception {
		screen.aTappedTrackPlays();
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAStreamsStatusAndTheError() throws Exception {
		screen.trackInfoShowsAnAssetsTagsAndAStreamsStatus();
		screen.trackInfoWithoutATrackTellsItFailed();
	}
}
