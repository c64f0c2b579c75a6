/*
 * Handles one download per intent on the IntentService worker thread. It refuses an existing
 * target unless OVERWRITE is set, opens an HTTP connection, and rejects error codes and listed
 * content types. It then streams the body into TO_PATH while sending throttled PROGRESS
 * broadcasts, and ends with one of DOWNLOADED, CANCELLED or ERROR, each copying the start intent's
 * extras. The stopped flag is the only state shared between the main thread, which sets it in
 * onDestroy, and the worker loop, which polls it.
 */
package com.calrovio.tomandjerryringtonefree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, and answers with local broadcasts that
 * carry the extras of the intent it was started with.
 */
public class FileDownloader extends IntentService {
    /**
     * volatile because onDestroy writes it on the main thread while the worker reads it; nothing
     * resets it.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.TO_PATH"));
        // OVERWRITE defaults to false, and the refusal comes before any connection or DOWNLOADING
        // broadcast.
        if(!intent.getBooleanExtra("com.exampledev.tomandjerryringtonefree.extra.OVERWRITE", false) && file.exists()) {
            this.broadcastError(intent, "File already exists: " + file);
            return;
        }

        // Sent before connecting, so ERROR can still follow it.
        this.broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, and so ends in the
            // ERROR branch.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Codes of 400 and up return before the output file is opened, so an existing file at
            // TO_PATH is kept.
            int code = connection.getResponseCode();
            if(code >= 400) {
                this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.exampledev.tomandjerryringtonefree.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and stripped of parameters: "text/html;
            // charset=utf-8" becomes "text/html", so list entries must be written that way. A
            // missing Content-Type is never refused.
            if(contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                this.broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // An unknown length (-1) becomes 0; received then never equals total, so only the
            // half-second limit triggers progress.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            long received = 0L;
            long lastProgress = 0L;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            // The file is created or truncated only now, after every check has passed.
            OutputStream out = new FileOutputStream(file);
            try {
                int count;
                // stopped is checked before each read, so a stop takes effect at the next chunk of
                // up to 8192 bytes.
                while(!this.stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    // At most two progress broadcasts a second, and one at the end.
                    if(received == total || System.currentTimeMillis() - lastProgress >= 500L) {
                        // lastProgress starts at 0, so the first chunk always sends progress; for
                        // a 20000-byte body of known length another goes out when received reaches
                        // 20000.
                        lastProgress = System.currentTimeMillis();
                        Intent progress = new Intent("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.PROGRESS");
                        progress.putExtras(intent);
                        progress.putExtra("com.exampledev.tomandjerryringtonefree.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.exampledev.tomandjerryringtonefree.extra.TOTAL_BYTES", total);
                        this.send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if(this.stopped) {
                // Removes the partial file left by the stopped loop.
                file.delete();
                this.broadcast(intent, "CANCELLED");
                return;
            }

            this.broadcast(intent, "DOWNLOADED");
        } catch(IOException e) {
            // Runs for a failure at any stage after the existence check, so with OVERWRITE an
            // earlier file at TO_PATH is removed even if nothing was written.
            file.delete();
            this.broadcastError(intent, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread; the flag ends the loop, which then deletes the
        // partial file and sends CANCELLED.
        this.stopped = true;
        super.onDestroy();
    }

    private void broadcast(Intent startIntent, String name) {
        Intent broadcastIt = new Intent("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast." + name);
        // Carrying every start extra lets a receiver match the answer to its request by FROM_URI
        // or TO_PATH.
        broadcastIt.putExtras(startIntent);
        this.send(broadcastIt);
    }

    private void broadcastError(Intent startIntent, String message) {
        Intent broadcastIt = new Intent("com.exampledev.tomandjerryringtonefree.FileDownloader.broadcast.ERROR");
        broadcastIt.putExtras(startIntent);
        broadcastIt.putExtra("com.exampledev.tomandjerryringtonefree.extra.ERROR_MESSAGE", message);
        this.send(broadcastIt);
    }

    private void send(Intent broadcastIt) {
        // Every broadcast gets the DEFAULT category, so filters that list it match.
        broadcastIt.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIt);
    }
}
