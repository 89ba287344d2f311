/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * item, the folder and the sound type from extras keyed by PREFIX. setSound then does the
 * media-store and copy work, and any IOException turns the reply into the ERROR broadcast. Both
 * broadcast actions are PREFIX plus a suffix, so receivers must filter on those full names.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the device's ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET when done, ERROR when
 * not (a live stream cannot be set).
 */
public class SetRingtoneService extends IntentService
{

    /**
     * Prefixes both the extra keys and the broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev627090.app671081.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless setSound returns normally; a null item or a live stream never reaches
        // it.
        String action = "ERROR";
        if ((item != null) && !item.type.isLiveStream())
        {
            try
            {
                setSound(item, folder, type);
                action = "RINGTONE_SET";
            }
            catch (IOException e)
            {
                // Only IOException is caught; any other exception leaves before the broadcast.
                e.printStackTrace();
            }
        }

        // Sent on both outcomes, so a waiting screen hears back either way.
        sendBroadcast(new Intent(PREFIX + action));
    }

    /**
     * From Android 10 the media store makes the file in the folder; before, the file is written
     * there and then added. An asset comes from the playlist's folder, any other track from its
     * address.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        // Only notification and alarm pick their own folders; every other type, the default
        // included, uses ringtones. For example, TYPE_ALARM gives DIRECTORY_ALARMS.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
            (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For example, a uri of "a/b/clip.mp3" gives the name clip.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Each flag is true only for its own type, so a type outside the three sets all of them
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // insert creates the entry and its file, and the copy is written through the returned
            // URI.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            // The file is opened before its entry is inserted, so a failed insert still leaves an
            // open stream to the file.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }

        InputStream in;
        try
        {
            in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        }
        catch (IOException e)
        {
            // When the source can't be opened, the empty destination is closed and its media-store
            // entry removed before the error reaches onHandleIntent.
            out.close();
            if (uri != null)
                getContentResolver().delete(uri, null, null);
            throw e;
        }
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            // Both streams close even when a read or write throws.
            in.close();
            out.close();
        }

        // Reached only after a full copy, so the default sound points at the complete file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
