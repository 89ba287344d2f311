/*
 * Runs SetRingtoneService once per test as an intent service under Robolectric and checks what it
 * leaves behind: the result broadcast, the row it inserts in the media store, the bytes it writes
 * into that row, and the default ringtone. setSound registers a receiver for both result actions
 * before the service runs. It then idles the main looper so the broadcasts sent during
 * handleIntent reach the list it returns.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * A track set as ringtone is copied to the ringtones folder and becomes the default ringtone; a
 * live stream cannot be set.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Action and extra names are this prefix plus a short suffix, so the receiver strips it and
	 * results read as RINGTONE_SET or ERROR.
	 */
	static final String PREFIX = "com.mivorio.dev627090.app671081.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	private List<String> setSound(AudioItem item) {
		List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Registered before the service runs, so no result sent during handleIntent is missed;
		// each call adds a new receiver to the application and never removes it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// The first test reads its expected bytes from audio/sound1.wav, which is this folder
		// joined with the item's file name.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// handleIntent does the work on the test thread; the broadcasts it sends are queued until
		// the main looper is idled on the next line.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return results;
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// The service's resolver numbers its first insert 1.
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Writes the service makes to this URI land in copy, so the written bytes can be compared
		// with the asset afterwards.
		resolver.registerOutputStream(uri, copy);

		assertEquals(List.of("RINGTONE_SET"), setSound(new AudioItem("sound1.wav", "First sound", "", AudioItem.TrackType.ASSET)));
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertArrayEquals(app.getAssets().open("audio/sound1.wav").readAllBytes(), copy.toByteArray());
		// The default ringtone must be the row the service inserted, which is id 1 here.
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamEndsInError() {
		assertEquals(List.of("ERROR"), setSound(new AudioItem("http://127.0.0.1/live", "Live", "",
				AudioItem.TrackType.LIVE_STREAM)));
	}
}
