/*
 * Applies one finished download to an index on the worker thread. It prefers the map registered
 * under AUDIO_CACHE_FILENAME, otherwise reads the app file, otherwise starts an empty map; it then
 * records the download, writes the whole map back and broadcasts SAVED or ERROR.
 */
package com.calrovio.tomandjerryringtonefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is no
 * longer the service's current one. Its answer carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.KEY");
        String path = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.PATH");
        String result = "ERROR";
        try {
            File file = this.getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if(cache == null) {
                // Checking exists first keeps a never-saved index from failing with
                // FileNotFoundException; it starts empty instead.
                cache = file.exists()?AudioCacheMap.readFrom(file):new AudioCacheMap(null);
            }

            // If the key already named a different file, setFileName schedules that file's
            // deletion; a map read here has no delete listener, so the result is not reported.
            cache.setFileName(key, AudioCacheService.baseName(path));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map is registered, so the record persists without
            // a separate save.
            cache.writeTo(file);
            result = "SAVED";
        } catch(IOException | JSONException ignored) {
        }

        Intent broadcastIt = new Intent("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast." + result);
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        // Copies every start extra, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        broadcastIt.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIt);
    }
}
