/*
 * Runs AudioCacheService the way a device would and keeps what it broadcasts. The constructor
 * registers one local receiver for the AudioCache broadcast actions. send starts a service, then
 * runUntilIdle loops until nothing is left to do: it drains the main looper, starts queued
 * services, retires helper services that stopped themselves and checks the AsyncTask pool. destroy
 * must come last, since it unregisters the receiver.
 */
package com.calrovio.tomandjerryringtonefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part under Robolectric, which records started services but runs none: it starts
 * each service that has been started, lets their threads and AsyncTasks finish, delivers the local
 * broadcasts, and keeps the AudioCache broadcasts for the caller.
 */
final class ServiceRunner {
    private static final String ACTIONS = "com.exampledev.tomandjerryringtonefree.AudioCache.broadcast.";

    /**
     * Filled by the receiver in delivery order and never emptied here; callers clear it between
     * sends.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers for started services other than AudioCacheService that have not yet stopped
     * themselves.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheService;
    /**
     * Shared by every startCommand, so start ids run 1, 2, 3 across all services.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServiceRunner.this.broadcasts.add(intent);
        }
    };

    ServiceRunner() {
        IntentFilter filter = new IntentFilter();
        for(String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(ACTIONS + name);
        }
        // A broadcast that carries categories only matches if the filter has all of them, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    /** The running AudioCacheService, created the first time it is asked for. */
    AudioCacheService service() {
        if(this.cacheService == null) {
            this.cacheService = Robolectric.buildService(AudioCacheService.class).create();
        }
        return this.cacheService.get();
    }

    /** A bound client's view: the service that onBind's LocalBinder hands out. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        return ((LocalBinder<AudioCacheService>)this.service().onBind(new Intent(this.app, AudioCacheService.class))).getService();
    }

    /** An intent to AudioCacheService with this short action name and string extras given as name, value. */
    Intent intent(String action, String... extras) {
        Intent intent = new Intent(this.app, AudioCacheService.class).setAction("com.exampledev.tomandjerryringtonefree.AudioCache.action." + action);
        // An odd trailing name is dropped: ("FILENAME", "a", "X") sets only FILENAME.
        for(int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra("com.exampledev.tomandjerryringtonefree.extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Sends an intent as Android would and runs everything it sets off. */
    void send(Intent intent) {
        this.app.startService(intent);
        this.runUntilIdle();
    }

    /** Runs started services, their threads and the main looper until nothing more happens. */
    void runUntilIdle() {
        // The 30 s deadline keeps a helper that never stops from hanging the test; the loop then
        // returns without an error.
        long deadline = System.currentTimeMillis() + 30000L;
        int quietRounds = 0;
        // Three quiet rounds in a row, about 30 ms, are needed because a background thread can
        // hand over work just after one idle check. Any busy round resets the count to 0.
        while(quietRounds < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent started;
            while((started = shadowOf(this.app).getNextStartedService()) != null) {
                busy = true;
                this.start(started);
            }
            for(Iterator<ServiceController<? extends Service>> it = this.helpers.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> helper = it.next();
                // A helper that has not stopped itself counts as busy, so it holds the loop open
                // until it does or the deadline passes.
                if(shadowOf(helper.get()).isStoppedBySelf()) {
                    helper.destroy();
                    it.remove();
                } else {
                    busy = true;
                }
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
            // Tasks sent to the pool but not yet completed mean work may still post to the main
            // looper.
            busy |= tasks.getCompletedTaskCount() < tasks.getTaskCount();
            quietRounds = busy?0:quietRounds + 1;
            try {
                Thread.sleep(10L);
            } catch(InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Every start of AudioCacheService goes to the one controller, so repeated intents reach
        // the same instance with rising start ids.
        if(name.equals(AudioCacheService.class.getName())) {
            this.service();
            this.cacheService.withIntent(intent).startCommand(0, ++this.startId);
            return;
        }
        try {
            // The service is built with its starting intent and kept in helpers until it stops
            // itself.
            ServiceController<? extends Service> helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            this.helpers.add(helper);
            helper.create().startCommand(0, ++this.startId);
        } catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The kept broadcasts with this short action name. */
    List<Intent> received(String name) {
        // Matches the full action, so "SAVED" does not also pick up other names; delivery order is
        // kept.
        List<Intent> found = new ArrayList<>();
        for(Intent intent : this.broadcasts) {
            if(intent.getAction().equals(ACTIONS + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Reads a string extra by its short name, with the same prefix that intent uses;
     * getStringExtra returns null when it is absent.
     */
    static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.exampledev.tomandjerryringtonefree.extra." + name);
    }

    /** Destroys the service, as its end does on a device, and lets the save it starts finish. */
    void destroy() {
        // Settling after destroy runs only if the service was ever created. Nulling the controller
        // makes a later service() call build a fresh instance.
        if(this.cacheService != null) {
            this.cacheService.destroy();
            this.cacheService = null;
            this.runUntilIdle();
        }
        // Always unregisters, so broadcasts sent after this are no longer kept.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
    }
}
