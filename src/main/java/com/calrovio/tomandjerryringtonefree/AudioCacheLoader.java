/*
 * Turns one app-private index file into a registered AudioCacheMap on the IntentService worker
 * thread. It then reports the outcome with a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR and that carries FILENAME back to the receiver.
 */
package com.calrovio.tomandjerryringtonefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME and registers its map under that name before it answers LOADED.
 * Every answer carries MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
        String result;
        try {
            // Registration happens before the broadcast is built, so a receiver of LOADED can
            // already fetch the map from AudioCacheService.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(this.getFileStreamPath(filename)));
            result = "LOADED";
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcastIt = new Intent("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast." + result);
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
        // When the start intent lacks the flag, it is echoed as false.
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIt);
    }
}
