/*
 * Handles each intent on the IntentService worker thread: it writes the map's items HashMap to a
 * private file with Java serialization, then broadcasts the outcome carrying the file name.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files folder and answers SAVED or
 * ERROR with that FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
        AudioCacheMap audioCache = intent.getParcelableExtra("com.mivorio.dev627090.app671081.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE replaces any earlier file of that name, so each save holds the whole
            // map.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                out.writeObject(audioCache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            action = "com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.ERROR";
        }
        // The reply goes out after success or an IOException alike.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
