/*
 * Holds per-URI CacheItem entries in a HashMap guarded by the map's own monitor, creating a
 * default entry the first time any setter names a URI. Status changes and deletion results reach
 * listeners only after the lock is released. setFileName hands a replaced file in the public
 * Ringtones folder to Deleter, and createFileName picks an unused name there. readFrom and writeTo
 * store the whole map as one JSON object keyed by URI, each value holding fileName, downloaded,
 * status and progress.
 */
package com.calrovio.tomandjerryringtonefree;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The index of one cache file: a map from a ringtone's URI to its CacheItem. Its methods lock the
 * map, so the helper services' threads may use it too.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filename, String filePath, boolean result);
    }

    /**
     * Has no delete listener; it is an ordinary mutable map, so a write through it is seen by
     * everyone holding EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read without the lock; setStatus copies it once, so a change between the null check and the
     * call cannot lead to calling null.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. A new entry starts with an empty fileName, READY status,
     * downloaded false and progress 0, and from then on hasEntry reports the URI.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if(item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }

        return item;
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        synchronized(this) {
            CacheItem item = this.entry(fromUri);
            // Setting the status an entry already has returns here, so the listener hears each
            // change once: two QUEUED calls give one notification.
            if(item.status == status) {
                return;
            }

            item.status = status;
        }

        // The listener runs outside the synchronized block, so its code never executes while this
        // map is locked.
        AudioCacheApi.StatusListener listener = this.statusListener;
        if(listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public final synchronized void setDownloaded(String fromUri, boolean downloaded) {
        this.entry(fromUri).downloaded = downloaded;
    }

    public final synchronized void setProgress(String fromUri, int progress) {
        this.entry(fromUri).progress = progress;
    }

    /**
     * An earlier file of the entry that still exists is deleted, and the result goes to
     * deleteListener.
     */
    public final void setFileName(final String fromUri, String fileName) {
        String earlier;
        synchronized(this) {
            CacheItem item = this.entry(fromUri);
            // For a new entry this is the empty string, which skips the deletion below.
            earlier = item.fileName;
            item.fileName = fileName;
        }

        // Only a file replaced by a different name is deleted; setting the same name again keeps
        // it.
        if(earlier.length() > 0 && !earlier.equals(fileName)) {
            // Old names are resolved against the Ringtones directory, the same folder getPath
            // uses.
            File file = new File(this.getDirectory(), earlier);
            if(file.exists()) {
                final String path = file.getPath();
                // Deleter works off the calling thread and calls back from onPostExecute;
                // deleteListener is read at that moment, so a listener set after scheduling still
                // hears the result.
                new Deleter(new Deleter.DeleteCallback() {
                    @Override
                    public final void onFileDeleted(boolean success) {
                        DeleteListener listener = AudioCacheMap.this.deleteListener;
                        if(listener != null) {
                            listener.onDeleteResult(fromUri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    public final synchronized boolean hasEntry(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    public final synchronized boolean isCached(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null && item.downloaded;
    }

    public final synchronized CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // A present item is returned as the stored object, so changing its fields alters the map
        // without the lock; a missing one gives a fresh default that is not stored.
        return item != null?item:CacheItem.empty();
    }

    public final synchronized String getPath(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // Returns "" when the URI has no entry or its entry has no file name yet.
        return item != null && item.fileName.length() > 0?new File(this.getDirectory(), item.fileName).getPath():"";
    }

    public final String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
    }

    /**
     * The last segment of the URI's path, numbered before its extension when such a file is
     * already in the folder: "tune.mp3", then "tune-1.mp3".
     */
    public final String createFileName(String fromUri) {
        String name = AudioCacheService.baseName(Uri.parse(fromUri).getPath());
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a name whose only dot is its first character as having no extension, so
        // ".mp3" becomes ".mp3-1"; "a.b.mp3" splits at the last dot into "a.b" and ".mp3".
        String stem = dot > 0?name.substring(0, dot):name;
        String extension = dot > 0?name.substring(dot):"";
        String fileName = name;
        // Counts up until a name is free: with tune.mp3 and tune-1.mp3 present, i reaches 2 and
        // the result is "tune-2.mp3".
        for(int i = 1; new File(this.getDirectory(), fileName).exists(); i++) {
            fileName = stem + "-" + i + extension;
        }

        return fileName;
    }

    public final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copies the other map under its lock, then fills this one under its own, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        synchronized(other) {
            otherItems = new HashMap<>(other.items);
        }

        synchronized(this) {
            // Entries from other replace same-key entries here, and both maps then share the same
            // CacheItem objects.
            this.items.putAll(otherItems);
        }
    }

    /**
     * Reads an index written by writeTo. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The length is taken before opening; a missing file then makes FileInputStream throw
        // FileNotFoundException.
        byte[] data = new byte[(int)file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while(read < data.length) {
                // read may return fewer bytes than asked, so the loop goes on until the buffer is
                // full; -1 before that means the file shrank while being read.
                int count = in.read(data, read, data.length - read);
                if(count < 0) {
                    throw new IOException("Unexpected end of " + file);
                }
                read += count;
            }
        } finally {
            in.close();
        }

        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String fromUri = keys.next();
            JSONObject entry = json.getJSONObject(fromUri);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            // An unknown status name throws IllegalArgumentException, which escapes this method.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            // Filled directly, bypassing the status listener, and the new map has no delete
            // listener.
            map.items.put(fromUri, item);
        }

        return map;
    }

    /**
     * Synchronized so no entry changes while it is serialized; the lock is held through the file
     * write as well.
     */
    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }

        // Opening truncates the file, so a write that fails part way leaves it incomplete.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
