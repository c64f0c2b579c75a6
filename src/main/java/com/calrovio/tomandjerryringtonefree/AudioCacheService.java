/*
 * Keeps one in-memory audio cache map for the current cache file and drives helper services that
 * download, load, save and update cache files, turning their local broadcasts into AudioCache
 * broadcasts for the rest of the app. Requests come in through onStartCommand or the public
 * AudioCacheApi methods. Downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, while a finished download for a file that is no longer current goes to
 * AudioCacheUpdater. Four inner receivers are registered in onCreate and removed in onDestroy, and
 * they check most results against what the service is waiting on: savingFileName, loadingFileName
 * or pendingDownloads. A static registry holds maps by file name, and startSave, setCurrentFile
 * and mergeAndDelete read or write it. A save is due when lastActivityTime is newer than
 * lastSaveTime, and activeDownloadCount keeps the service in the foreground until the last
 * download ends, which then triggers that save.
 */
package com.calrovio.tomandjerryringtonefree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides being started with intents, onBind returns a LocalBinder wrapping this instance, so
 * bound clients call the public AudioCacheApi methods below directly on the service object, on the
 * caller's thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles results from AudioCacheLoader, each naming its file in the FILENAME extra.
     * MERGE_AND_DELETE marks a load whose map is to be adopted after taking in the current
     * entries, with its file removed afterwards.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // mergeAndDelete returns false for the current file's own name or a name with
                    // no registered map, and in that case nothing is broadcast at all.
                    if(intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.MERGE_AND_DELETE", false)) {
                        if(AudioCacheService.this.mergeAndDelete(filename)) {
                            // Adopting a merged map counts as a change, so hasUnsavedChanges turns
                            // true and the next saveIfChanged writes the adopted map under
                            // currentFileName.
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                        return;
                    }

                    // A load asked for by name (LOAD_CACHE) is adopted as the current file; only a
                    // reload of the current file merges the in-memory entries into it.
                    if(filename.equals(AudioCacheService.this.currentFileName) || filename.equals(AudioCacheService.this.loadingFileName)) {
                        // If no map is registered under the name, setCurrentFile installs an empty
                        // one and asks for the file to be loaded into it.
                        AudioCacheService.this.setCurrentFile(filename, filename.equals(AudioCacheService.this.currentFileName));
                        if(filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }

                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared only after setCurrentFile returns, so while it runs
                        // loadingFileName still names this file, and a loadFile for the same name
                        // inside it starts nothing.
                        AudioCacheService.this.loadingFileName = "";
                    }
                    // A LOADED result for a name the service is neither showing nor loading is
                    // ignored.
                    return;
                }
            } else if("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                // Only the load this service is waiting on is reported; a cancel for any other
                // name is dropped without a broadcast.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                    return;
                }
            } else {
                if("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                    // For a merge load a missing file is not reported as an error; it is flagged
                    // in SharedPreferences so that isNotFound returns true for that name later.
                    if(intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        return;
                    }

                    if(filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                    return;
                }

                if("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                    // Errors of merge loads are never re-broadcast, and errors of other loads only
                    // when they match loadingFileName; broadcastError sends an empty FILE extra.
                    if(!intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the save that startSave recorded in savingFileName.
     * Each outcome clears savingFileName, so the same file can be saved again, and then starts any
     * load held in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                // lastSaveTime is updated only for the file this service asked to save, to the time
                // that save started, so changes made while it ran stay unsaved. hasUnsavedChanges
                // compares it with lastActivityTime.
                if(filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcastIt = new Intent();
                    // Re-broadcast as an AudioCache SAVED event carrying the same file name, for
                    // app components listening on the local broadcast manager.
                    broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.SAVED");
                    broadcastIt.addCategory("android.intent.category.DEFAULT");
                    broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIt);
                    AudioCacheService.this.savingFileName = "";
                    // pendingLoadFileName is loaded here, once no save is running, and then
                    // cleared; loadFile also clears it itself when the two names match.
                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                        return;
                    }
                    return;
                }
            } else if("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save leaves lastSaveTime as it was, so changes that were unsaved
                    // before still count as unsaved and the next saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                        return;
                    }
                    return;
                }
            } else if("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save likewise leaves lastSaveTime alone; the error broadcast
                    // carries an empty FILE extra, not the name of the file that failed.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                        return;
                    }
                    return;
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater, which startUpdater starts for downloads whose cache
     * file had stopped being current. KEY is the source URI and PATH the local file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are read from this result; startUpdater copies
                    // all the download intent's extras into the updater intent. A PendingIntent
                    // that was cancelled is ignored.
                    if(intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY_INTENT");
                        if(autoplay != null) {
                            try {
                                autoplay.send();
                            } catch(PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a URI still in pendingDownloads releases a slot of activeDownloadCount;
                    // otherwise the result is still broadcast but the count is left alone, so a
                    // URI already finished by FileDownloaderReceiver is not counted again.
                    if(AudioCacheService.this.isDownloadPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                        return;
                    }

                    AudioCacheService.this.broadcastDownloaded(key, path);
                    return;
                }
            } else if("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.KEY");
                // Cancel and error results matter only for a pending URI; they release its slot in
                // activeDownloadCount and send no broadcast of their own.
                if(key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                    return;
                }
            } else if("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isDownloadPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                    return;
                }
            }

        }
    }

    /**
     * Handles FileDownloader progress and results. A result touches the current map when its
     * AUDIO_CACHE_FILENAME, which download sets to the cache file current at request time, still
     * equals currentFileName, or when the current map has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, and also once the service has switched to another
            // cache file since the download was requested.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFileName);
            if("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                // The URI is added to pendingDownloads here too; adding a URI that is already
                // there leaves the set unchanged.
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent broadcastIt = new Intent();
                    broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.DOWNLOADING");
                    broadcastIt.addCategory("android.intent.category.DEFAULT");
                    broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI", fromUri);
                    broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIt);
                    return;
                }
            } else if("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH");
                        // The entry is flagged as downloaded and marked DOWNLOADED in the current
                        // map before any autoplay intent is sent.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIt = intent.getParcelableExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY_INTENT");
                            if(autoplayIt != null) {
                                try {
                                    autoplayIt.send();
                                } catch(PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // pending is read before removePendingDownload drops the URI. The count is
                        // released when the file is current or the URI was pending; for example,
                        // with isCurrent true and the URI not pending, onDownloadFinished still
                        // runs and a count already at zero stays at zero.
                        boolean pending = AudioCacheService.this.isDownloadPending(fromUri);
                        boolean shouldFinish = isCurrent || pending;
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if(shouldFinish) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater.
                    if(!isCurrent) {
                        // When the current map also has the entry, both branches run: the current
                        // map is updated above and the other file through the updater. A null
                        // audioCacheFilename makes startUpdater do nothing.
                        String toPath = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }

                return;
            }

            if("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    long progress = intent.getLongExtra("com.exampledev.tomandjerryringtonefree.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.exampledev.tomandjerryringtonefree.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH");
                    // Only the last path segment is shown, so "/data/x/song.ogg" appears as
                    // "song.ogg"; a missing path shows no text.
                    String fileName = toPath != null?AudioCacheService.baseName(toPath):"";
                    // Byte counts go straight in as the bar's maximum and value, and both default
                    // to 0 when missing. The int casts keep counts as they are only up to
                    // Integer.MAX_VALUE; for example, 3,000,000 of 6,000,000 bytes draws the bar
                    // half full.
                    Notification notification = AudioCacheService.this.getDownloadNotification().setContentText(fileName).setProgress((int)total, (int)progress, false).build();
                    // Uses the same id as the foreground notification posted by download, so each
                    // progress update replaces that notification instead of adding another.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    // The status is set even when the URI is not pending, but activeDownloadCount
                    // is released only for the current file or a pending URI.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrent || AudioCacheService.this.isDownloadPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }

                return;
            }

            if("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty message is re-broadcast in the FILE extra, not in ERROR_MESSAGE;
                    // without a message, broadcastError sends an empty FILE extra.
                    String errorMessage = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIt = new Intent();
                        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.ERROR");
                        broadcastIt.addCategory("android.intent.category.DEFAULT");
                        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIt);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if(isCurrent || AudioCacheService.this.isDownloadPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

        }
    }

    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile runs, and
     * mergeAndDelete does not change it.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    /**
     * URIs handed to FileDownloader and not yet finished; null whenever empty, see
     * removePendingDownload.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The map for currentFileName, replaced by setCurrentFile and mergeAndDelete and set to null
     * by onDestroy, which is why the public getters check it for null.
     */
    AudioCacheMap cacheMap;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getDownloadNotification and reused for the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder downloadNotification;
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor passes it to the first map. It turns a map's delete result into a DELETED or an
     * ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String filename, String filePath, boolean result) {
            if(result) {
                AudioCacheService.this.broadcastDeleted(filename, filePath);
            } else {
                AudioCacheService.this.broadcastErrorFor(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }

        }
    };
    /**
     * Names of the save and load in progress; an empty string means none. The receivers compare
     * incoming FILENAME extras against them.
     */
    private String savingFileName;
    private String loadingFileName;
    private String pendingLoadFileName;
    /**
     * Wall-clock times in milliseconds: lastActivityTime moves on each status change, load or
     * merge, and lastSaveTime moves to saveStartTime when a save succeeds.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Downloads keeping the service in the foreground; raised by download, lowered by
     * onDownloadFinished and clamped at zero.
     */
    private int activeDownloadCount;
    /**
     * statusListener is installed on whichever map is current; externalListener is the optional
     * client listener it forwards each change to.
     */
    private AudioCacheApi.StatusListener statusListener;
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Static, so it is shared by every instance in the process and outlives any one of them.
     * ConcurrentHashMap accepts no null keys or values, which the checks in registerCache keep
     * out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    public AudioCacheService() {
        // No status listener is attached yet; onCreate attaches it, since the listener sends
        // through broadcastManager, which is only set there.
        this.cacheMap = new AudioCacheMap(this.deleteListener);
        this.pendingLoadFileName = "";
        this.lastActivityTime = 0L;
        this.lastSaveTime = 0L;
        this.activeDownloadCount = 0;
        this.statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.Status status) {
                // Every status change counts as activity, so hasUnsavedChanges turns true and the
                // next saveIfChanged writes the map.
                AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                Intent broadcastIt = new Intent();
                broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.STATUS_CHANGE");
                broadcastIt.addCategory("android.intent.category.DEFAULT");
                broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.STATUS", status.name());
                broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILE", filename);
                AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIt);
                // The external listener runs after the broadcast is sent, on the same thread, and
                // is skipped when none is set.
                if(AudioCacheService.this.externalListener != null) {
                    AudioCacheService.this.externalListener.onStatusChanged(filename, status);
                }

            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this same service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW makes no sound, and VISIBILITY_SECRET hides the notification on the
            // lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // The channel also shows no badge, light or vibration; its id "audio_cache" must match
            // the one getDownloadNotification builds with.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A map created in the constructor is kept; only a missing map or the shared
        // AudioCacheMap.EMPTY is replaced, so EMPTY does not get this service's listeners.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }

        this.cacheMap.statusListener = this.statusListener;
        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onDestroy nulls them
        // again, so no receiver is registered twice on the same object.
        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if(this.saverReceiver == null) {
            filter = new IntentFilter("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Clearing savingFileName here, and loadingFileName below, means the service starts
            // with no save or load in flight.
            this.savingFileName = "";
        }

        if(this.loaderReceiver == null) {
            filter = new IntentFilter("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFileName = "";
        }

        if(this.updaterReceiver == null) {
            filter = new IntentFilter("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is called without a null check, so every start intent must carry an action.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate first if
        // it was not already running.
        if(action.equals("com.exampledev.tomandjerryringtonefree.AudioCache.action.START")) {
        } else if(action.equals("com.exampledev.tomandjerryringtonefree.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
            // With no FILENAME extra the current file is used; if that is empty too, startSave
            // ignores the request.
            if((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }

            // ONLY_IF_CHANGED skips the save unless activity is newer than the last successful
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveFile(filename);
            }
        } else if(action.equals("com.exampledev.tomandjerryringtonefree.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME");
            if((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }

            // An empty name after the fallback is ignored by loadFile, and so is the name of a
            // load already running.
            this.loadFile(filename);
        } else {
            if(action.equals("com.exampledev.tomandjerryringtonefree.AudioCache.action.SET_ITEM")) {
            } else if(action.equals("com.exampledev.tomandjerryringtonefree.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY_INTENT");
                // Download progress and results come back through FileDownloaderReceiver; the
                // boolean result is dropped here.
                this.download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if(action.equals("com.exampledev.tomandjerryringtonefree.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
                this.deleteCached(fromUri);
            }
        }

        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper broadcast is handled while the service is
        // being torn down.
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, since startSave needs the map; the map stays in the
        // registry for the saver. The SAVED result is not seen here because the saver receiver is
        // already gone.
        this.saveIfChanged();
        if(this.cacheMap != null) {
            // Listeners are detached because the map may still be held by the registry and would
            // otherwise keep calling into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    private boolean hasUnsavedChanges() {
        // Example: activity at 5000 ms and a last save at 4000 ms gives true; a save started at
        // 5000 that succeeds sets lastSaveTime to 5000, and then it gives false.
        return this.lastActivityTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if(this.hasUnsavedChanges()) {
            // Saves under currentFileName; with an empty current name startSave does nothing.
            this.startSave(this.currentFileName, this.cacheMap);
        }

    }

    private void startSave(String filename, AudioCacheMap saveCacheMap) {
        if(filename != null && filename.length() > 0 && saveCacheMap != null) {
            // A save already running for the same name is not started again, and saveStartTime
            // keeps the time of the first start.
            if(filename.equals(this.savingFileName)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is published in the static registry under the file name before the saver
            // service is started.
            registerCache(filename, saveCacheMap);
            intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
            this.savingFileName = filename;
            // Taken before the saver starts, so any activity during the save stays newer than the
            // lastSaveTime it will set.
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on Android O and later and falls
            // back to startService below that.
            ContextCompat.startForegroundService(this, intent);
        }

    }

    final void loadFile(String filename) {
        // A repeat of the load already running is dropped; a different name replaces
        // loadingFileName, so results for the earlier load no longer match it.
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
            this.loadingFileName = filename;
            this.startService(intent);
            // Starting a load that was deferred under the same name consumes it.
            if(filename.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }

        }
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            // Created on first use and static, so registered maps outlive service instances within
            // the process.
            if(cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            // Passing a null map unregisters the name; a null or empty name is ignored either way.
            if(cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }

        }
    }

    public static AudioCacheMap getRegisteredCache(String filename) {
        // Returns null for an empty name, a registry never created or a name that was never
        // registered.
        return filename != null && filename.length() > 0 && cacheRegistry != null?cacheRegistry.get(filename):null;
    }

    /**
     * Folds the current map's entries into the map registered under filename, makes that the
     * current map, then deletes the file and forgets the name. Returns false, changing nothing,
     * for an empty name, the current file's own name or a name with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(this.currentFileName)) {
            AudioCacheMap archivedCache = getRegisteredCache(filename);
            if(archivedCache != null) {
                // Listeners are moved onto the adopted map so its status changes and delete
                // results keep reaching this service.
                archivedCache.deleteListener = this.deleteListener;
                archivedCache.statusListener = this.statusListener;
                // mergeFrom is skipped when both are the same object or there is no current map.
                if(archivedCache != this.cacheMap && this.cacheMap != null) {
                    archivedCache.mergeFrom(this.cacheMap);
                }

                this.cacheMap = archivedCache;
                // The registry entry for currentFileName now points at the adopted map;
                // currentFileName itself is not changed, and an empty current name registers
                // nothing.
                registerCache(this.currentFileName, this.cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = this.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if(file.exists()) {
                    // The result of removing the merged file is not used.
                    new Deleter(new Deleter.DeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean success) {
                        }
                    }).execute(path);
                }

                // The name is flagged as not found in SharedPreferences and removed from the
                // registry, so neither keeps the merged file as available.
                markNotFound(this, filename);
                if(filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * filename must not be null. The flag is stored under "notfound_" + filename, so "songs" is
     * stored under "notfound_songs".
     */
    static boolean isNotFound(Context context, String filename) {
        // An empty name always gives false without touching preferences.
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    final void saveFile(String filename) {
        // Saves the current map under the given name, which may differ from currentFileName.
        this.startSave(filename, this.cacheMap);
    }

    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                // apply writes to disk asynchronously, while reads through the same preferences
                // see the flag at once.
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }

        }
    }

    private NotificationCompat.Builder getDownloadNotification() {
        // Built once and reused; setOnlyAlertOnce keeps repeated progress updates from alerting
        // again, and setOngoing keeps the user from swiping it away while downloads run.
        if (downloadNotification == null) {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
            builder.setContentTitle(this.getString(R.string.status_downloading));
            builder.setCategory("service");
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            this.downloadNotification = builder;
        }

        return this.downloadNotification;
    }

    private void addPendingDownload(String fromUri) {
        if(this.pendingDownloads == null) {
            // Created on first add; ArraySet keeps a small set of URIs compact.
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if(this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            // Dropped when empty, so the null check in isDownloadPending also covers the empty
            // case.
            if(this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }

        }
    }

    final boolean isDownloadPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    private void onDownloadFinished() {
        // Example: two downloads raise the count to 2; the first finish leaves 1 and changes
        // nothing, the second reaches 0, saves any changes and leaves the foreground. A finish
        // without a matching start is clamped back to 0.
        --this.activeDownloadCount;
        if(this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            // Passing true also removes the download notification.
            this.stopForeground(true);
        }

    }

    static String baseName(String path) {
        // A null path gives an empty string.
        if(path == null) {
            return "";
        } else {
            // A backslash is looked for only when there is no slash. For
            // example, "cache/a/tune.mp3" gives "tune.mp3", "dir\\x.ogg" gives "x.ogg", and
            // "tune.mp3" is returned unchanged.
            int idx = path.lastIndexOf('/');
            if(idx < 0) {
                idx = path.lastIndexOf('\\');
            }

            return idx >= 0?path.substring(idx + 1):path;
        }
    }

    /**
     * Returns true when the request is handled: already pending, already cached with its file on
     * disk, or handed to FileDownloader. Returns false, with the count released, when there is no
     * map, the URI is empty or the network is unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns before the count is raised, so a repeat request does not take a
        // second slot.
        if(this.isDownloadPending(fromUri)) {
            return true;
        }

        Notification notification = this.getDownloadNotification().setContentText("").build();
        // Raised, and the service moved to the foreground, before any check, so every exit below
        // either calls onDownloadFinished or leaves the URI pending for a downloader result to
        // release it.
        ++this.activeDownloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
        if(this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set the cached copy is not reused and the URI is downloaded again.
            if(!overwrite && this.cacheMap.isCached(fromUri)) {
                String toPath = this.cacheMap.getPath(fromUri);
                // A cached entry whose file is gone from disk falls through to a fresh download.
                if((new File(toPath)).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcastIt = new Intent();
                    broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIt.addCategory("android.intent.category.DEFAULT");
                    broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI", fromUri);
                    broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH", toPath);
                    this.broadcastManager.sendBroadcast(broadcastIt);
                    this.onDownloadFinished();
                    return true;
                }
            }

            // Without network nothing is queued; the method falls through to release the count and
            // return false.
            if(NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File directory = new File(this.cacheMap.getDirectory());
                directory.mkdirs();
                // The map creates a file name for the URI and stores it on the entry before
                // getPath reads the target path below.
                String file = this.cacheMap.createFileName(fromUri);
                this.cacheMap.setFileName(fromUri, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI", fromUri);
                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at request time, so
                // FileDownloaderReceiver can tell whether the service switched files while it ran.
                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.OVERWRITE", false);
                ArrayList<String> invalidMimes = new ArrayList<>();
                invalidMimes.add("text/html");
                intent.putStringArrayListExtra("com.exampledev.tomandjerryringtonefree.extra.UNACCEPTABLE_MIME_TYPES", invalidMimes);
                this.startService(intent);
                // Added after the start call; the downloader's later DOWNLOADING result adds it
                // again, which leaves the set as it is.
                this.addPendingDownload(fromUri);
                return true;
            }
        }

        this.onDownloadFinished();
        return false;
    }

    public final boolean enqueueDownload(String fromUri) {
        // A plain request: a cached copy is reused and nothing is played afterwards.
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns false unless there is a map, a non-empty URI and a cached entry. Past
     * that check it always returns true, even when the stored path is empty.
     */
    public final boolean deleteCached(final String fromUri) {
        if(this.cacheMap != null && fromUri != null && fromUri.length() > 0 && this.cacheMap.isCached(fromUri)) {
            final String filePath = this.cacheMap.getPath(fromUri);
            if(filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if(file.exists()) {
                    // The map is kept for the callback, which may run after onDestroy cleared cacheMap.
                    final AudioCacheMap map = this.cacheMap;
                    Deleter deleter = new Deleter(new Deleter.DeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean result) {
                            if(result) {
                                // On success the entry stays in the map but is marked not
                                // downloaded and READY before DELETED is broadcast.
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                            } else {
                                AudioCacheService.this.broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }

                        }
                    });
                    deleter.execute(filePath);
                    return true;
                }

                // A file already missing from disk is treated as deleted at once, with no
                // broadcast sent.
                this.cacheMap.setDownloaded(fromUri, false);
                this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        // After onDestroy has cleared the map, these getters return false, CacheItem.empty() or an
        // empty path instead of touching a map.
        return this.cacheMap != null?this.cacheMap.isCached(fromUri):false;
    }

    public final boolean hasEntry(String fromUri) {
        return this.cacheMap != null?this.cacheMap.hasEntry(fromUri):false;
    }

    public final CacheItem getItem(String fromUri) {
        return this.cacheMap != null?this.cacheMap.getItem(fromUri):CacheItem.empty();
    }

    public final String getFilePath(String fromUri) {
        return this.cacheMap != null?this.cacheMap.getPath(fromUri):"";
    }

    public final void setProgress(String fromUri, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }

    }

    public final void setStatus(String fromUri, CacheItem.Status newStatus) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, newStatus);
        }

    }

    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        // Only one external listener is kept; a new call replaces it and null removes it.
        this.externalListener = listener;
    }

    public final void setPinned(String fromUri, boolean pinned) {
        if(this.cacheMap != null) {
            // Pinning is stored as the entry's downloaded flag.
            this.cacheMap.setDownloaded(fromUri, pinned);
        }

    }

    final void setCurrentFile(String filename, boolean loadedFromDisk) {
        // Looks up the map registered under filename, if any.
        AudioCacheMap incomingCache = getRegisteredCache(filename);
        // With no registered map an empty one is created, registered and a load of the file
        // requested; currentFileName still switches at once.
        if(incomingCache == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCache(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            incomingCache.deleteListener = this.deleteListener;
            incomingCache.statusListener = this.statusListener;
            // Merging also needs a map to merge from and two different objects; the incoming map
            // always gets this service's listeners.
            if(loadedFromDisk && this.cacheMap != null && incomingCache != this.cacheMap) {
                incomingCache.mergeFrom(this.cacheMap);
            }

            this.cacheMap = incomingCache;
        }

        // Set last, after any loadFile call above.
        this.currentFileName = filename;
    }

    private void startUpdater(String audioCacheFilename, String fromUri, String toPath, Intent downloadIntent) {
        // All three values must be non-empty, or the download is not recorded in the other cache
        // file.
        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.exampledev.tomandjerryringtonefree.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if(downloadIntent != null) {
                // Every extra of the download result is copied first, so the puts below override
                // the cache file name and add KEY and PATH.
                intent.putExtras(downloadIntent.getExtras());
            }

            intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.KEY", fromUri);
            intent.putExtra("com.exampledev.tomandjerryringtonefree.extra.PATH", toPath);
            // Started as a foreground service on Android O and later, like the saver.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIt = new Intent();
        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.CANCELLED");
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIt);
    }

    /**
     * The FILE extra is always empty here; broadcastErrorFor is the variant that names the file
     * and adds a message.
     */
    final void broadcastError() {
        Intent broadcastIt = new Intent();
        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.ERROR");
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcastIt);
    }

    /**
     * Unlike the FileDownloader error path, the message goes in ERROR_MESSAGE and the file or URI
     * in FILE.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent broadcastIt = new Intent();
        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.ERROR");
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.ERROR_MESSAGE", message);
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILE", file);
        this.broadcastManager.sendBroadcast(broadcastIt);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIt = new Intent();
        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.DELETED");
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI", fromUri);
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIt);
    }

    /**
     * Sent with the source URI and local path, both for downloads into the current map and for
     * ones recorded through the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIt = new Intent();
        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.DOWNLOADED");
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI", fromUri);
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIt);
    }

    /**
     * Sent after a load is adopted or a merge completes, naming the loaded file.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIt = new Intent();
        broadcastIt.setAction("com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.LOADED");
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIt);
    }

}
