package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map AudioCacheSaver wrote to the file FILENAME and answers LOADED with it as
 * AUDIO_CACHE, or ERROR, each with that FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
        AudioCacheMap audioCache = new AudioCacheMap();
        Intent result = new Intent("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.LOADED");
        try {
            FileInputStream fileIn = openFileInput(fileName);
            ObjectInputStream in;
            try {
                in = new ObjectInputStream(fileIn);
            } catch (IOException e) {
                fileIn.close();
                throw e;
            }
            try {
                audioCache.items.putAll((Map<String, CacheItem>) in.readObject());
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the empty map is loaded, so that it is saved
            // there later.
        } catch (IOException | ClassNotFoundException e) {
            result.setAction("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev627090.app671081.extra.AUDIO_CACHE", audioCache);
        sendBroadcast(result);
    }
}
