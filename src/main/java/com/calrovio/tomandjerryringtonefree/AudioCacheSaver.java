/*
 * Saves one registered index per intent on the IntentService worker thread. It looks up the
 * AudioCacheMap under FILENAME, writes it as JSON to the app-private file of that name, and
 * broadcasts SAVED or ERROR locally with FILENAME. AudioCacheUpdater also uses workNotification to
 * run in the foreground.
 */
package com.calrovio.tomandjerryringtonefree;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app file. Started with startForegroundService,
 * so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 3, so both services can hold a foreground notification at
     * once.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they work, on the service's
     * "audio_cache" channel.
     */
    static Notification workNotification(Context context) {
        // The builder only names the channel; on Android 8 and later the notification appears only
        // if a channel with that id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "audio_cache");
        builder.setContentTitle(context.getString(R.string.audio_manager_notification_channel));
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, meets the Android rule that
        // a service started with startForegroundService must call startForeground within a few
        // seconds.
        this.startForeground(NOTIFICATION_ID, workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        // No registered map means ERROR with the file left untouched; a write or JSON failure
        // likewise ends in ERROR.
        if(cache != null) {
            try {
                cache.writeTo(this.getFileStreamPath(filename));
                result = "SAVED";
            } catch(IOException | JSONException ignored) {
            }
        }

        Intent broadcastIt = new Intent("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast." + result);
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIt);
    }
}
