/*
 * Runs AudioCacheService and its helper services under Robolectric through ServiceRunner, against
 * a local HttpServer started fresh for every test. The tests check the order of the answering
 * broadcasts, the files left in the Ringtones directory and the app's index files. Each test
 * drives the service either with start intents or through the bound instance, calling runUntilIdle
 * before asserting on work started through the latter. tearDown destroys the runner, stops the
 * server and registers null under every index name used here, so that no map carries over into the
 * next test.
 */
package com.calrovio.tomandjerryringtonefree;

import static com.calrovio.tomandjerryringtonefree.ServiceRunner.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by all extra keys of the app's intents.
     */
    private static final String EXTRA = "com.exampledev.tomandjerryringtonefree.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        // Serves the path's own bytes as audio; .html paths as a web page, "missing" ones as 404.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers every path with that path's own bytes, so a downloaded file's
        // contents show which URI it came from.
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")?"text/html; charset=utf-8":"audio/mpeg");
            // The declared length matches the body, so the client sees a known total.
            exchange.sendResponseHeaders(path.contains("missing")?404:200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        this.runner = new ServiceRunner();
    }

    @After
    public void tearDown() {
        this.runner.destroy();
        this.server.stop(0);
        for(String name : new String[]{"a", "b", "old", "ringtones"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private String uri(String path) {
        // The server was bound to port 0, so the system picked a free port, which is read back
        // here.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private void download(String uri) {
        this.runner.send(this.runner.intent("DOWNLOAD", "FROM_URI", uri));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for(Intent intent : this.runner.broadcasts) {
            // Keeps the text after the last dot, so "...FileDownloader.broadcast.DOWNLOADED" gives
            // "DOWNLOADED"; STATUS_CHANGE is left out because it interleaves with the rest.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if(!action.equals("STATUS_CHANGE")) {
                actions.add(action);
            }
        }
        return actions;
    }

    @Test
    public void downloadFetchesIntoCacheFolderAndFiresAutoplay() throws Exception {
        String uri = this.uri("/tunes/tune.mp3");
        // Robolectric records sent broadcasts, so firing this intent shows up as a recorded "play"
        // broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        this.runner.send(this.runner.intent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), this.actions());
        Intent downloaded = this.runner.received("DOWNLOADED").get(0);
        assertEquals(uri, extra(downloaded, "FROM_URI"));
        File file = new File(extra(downloaded, "TO_PATH"));
        assertEquals("tune.mp3", file.getName());
        assertEquals(this.runner.service().cacheMap.getDirectory(), file.getParent());
        // The body served for this path is the path itself, so these bytes prove the file was
        // written from the response.
        assertArrayEquals("/tunes/tune.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        assertTrue(this.runner.service().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.runner.service().getItem(uri).status);
        assertTrue(shadowOf(this.runner.service()).isForegroundStopped());
        assertEquals("play", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndLeavesTheForeground() {
        String uri = this.uri("/tune.mp3");
        this.download(uri);
        this.runner.broadcasts.clear();
        this.download(uri);

        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), this.actions());
        assertTrue(shadowOf(this.runner.service()).isForegroundStopped());
        // The count of running downloads is back to zero: the next one that ends saves the index.
        this.runner.bind().setCurrentFile("a", false);
        this.download(this.uri("/other.mp3"));
        // Exactly one SAVED answer shows that the index was written once after the second
        // download.
        assertEquals(1, this.runner.received("SAVED").size());
    }

    @Test
    public void webPageOrHttpErrorGivesErrorAndLeavesNoFile() {
        // The .html path is refused for its text/html type and the "missing" path for its 404;
        // both must end as ERROR with no file.
        for(String path : new String[]{"/page.html", "/missing.mp3"}) {
            String uri = this.uri(path);
            this.download(uri);
            assertEquals(CacheItem.Status.ERROR, this.runner.service().getItem(uri).status);
            // Whatever path the service reports for the failed URI, nothing exists there.
            assertFalse(new File(this.runner.service().getFilePath(uri)).exists());
        }
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), this.actions());
        assertTrue(shadowOf(this.runner.service()).isForegroundStopped());
    }

    @Test
    public void emptyUriIsRefused() {
        // Both refusals return false and broadcast nothing.
        assertFalse(this.runner.bind().download("", false, false, null));
        assertFalse(this.runner.bind().enqueueDownload(null));
        this.runner.runUntilIdle();
        assertTrue(this.actions().isEmpty());
        assertTrue(shadowOf(this.runner.service()).isForegroundStopped());
    }

    @Test
    public void overwriteReplacesTheCachedFileAndReportsItsDeletion() {
        String uri = this.uri("/tune.mp3");
        this.download(uri);
        String first = this.runner.service().getFilePath(uri);
        this.runner.broadcasts.clear();
        // With OVERWRITE, createFileName still sees tune.mp3 on disk and picks "tune-1.mp3";
        // replacing the name in the map then deletes the first file, which is answered as DELETED.
        this.runner.send(this.runner.intent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));

        Intent deleted = this.runner.received("DELETED").get(0);
        assertEquals(uri, extra(deleted, "FROM_URI"));
        assertEquals(first, extra(deleted, "TO_PATH"));
        assertFalse(new File(first).exists());
        String second = extra(this.runner.received("DOWNLOADED").get(0), "TO_PATH");
        assertEquals("tune-1.mp3", new File(second).getName());
        assertTrue(new File(second).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = this.uri("/tune.mp3");
        this.download(uri);
        String path = this.runner.service().getFilePath(uri);
        this.runner.broadcasts.clear();
        this.runner.send(this.runner.intent("DELETE", "FROM_URI", uri));

        assertEquals(Arrays.asList("DELETED"), this.actions());
        assertEquals(path, extra(this.runner.received("DELETED").get(0), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.runner.service().isCached(uri));

        this.runner.broadcasts.clear();
        // A second delete of an uncached URI returns false and sends nothing.
        assertFalse(this.runner.bind().deleteCached(uri));
        this.runner.runUntilIdle();
        assertTrue(this.runner.broadcasts.isEmpty());
    }

    @Test
    public void boundClientReadsAndChangesEntries() {
        AudioCacheService service = this.runner.bind();
        List<String> heard = new ArrayList<>();
        service.setStatusListener((filename, status) -> heard.add(filename + " " + status));
        String uri = "http://example.invalid/tune.mp3";

        service.setStatus(uri, CacheItem.Status.QUEUED);
        // Repeating the same status is ignored, so the listener and the STATUS_CHANGE broadcast
        // each fire once.
        service.setStatus(uri, CacheItem.Status.QUEUED);
        service.setProgress(uri, 40);
        service.setPinned(uri, true);
        this.runner.runUntilIdle();

        assertEquals(Arrays.asList(uri + " QUEUED"), heard);
        Intent change = this.runner.received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", extra(change, "STATUS"));
        assertEquals(uri, extra(change, "FILE"));
        assertEquals(1, this.runner.received("STATUS_CHANGE").size());
        assertTrue(service.hasEntry(uri));
        // isCached follows setPinned here although nothing was downloaded, and with no file name
        // getFilePath gives "".
        assertTrue(service.isCached(uri));
        assertEquals(40, service.getItem(uri).progress);
        assertEquals("", service.getFilePath(uri));
        assertFalse(service.hasEntry("other"));
        // getItem on an unknown URI returns a default READY item without creating an entry.
        assertEquals(CacheItem.Status.READY, service.getItem("other").status);
    }

    @Test
    public void savedIndexOpensAgain() {
        String uri = this.uri("/tune.mp3");
        this.download(uri);
        // Writes the current map to the app file "ringtones".
        this.runner.send(this.runner.intent("SAVE_CACHE", "FILENAME", "ringtones"));
        assertEquals("ringtones", extra(this.runner.received("SAVED").get(0), "FILENAME"));

        // Dropping the registration forces the next setCurrentFile to read the index back from
        // disk.
        AudioCacheService.registerCache("ringtones", null);
        AudioCacheService service = this.runner.bind();
        service.setCurrentFile("ringtones", false);
        this.runner.runUntilIdle();

        assertEquals("ringtones", extra(this.runner.received("LOADED").get(0), "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals("tune.mp3", new File(service.getFilePath(uri)).getName());

        // An index that is not the current one is adopted when LOAD_CACHE names it.
        service.setCurrentFile("a", false);
        this.runner.runUntilIdle();
        this.runner.broadcasts.clear();
        this.runner.send(this.runner.intent("LOAD_CACHE", "FILENAME", "ringtones"));
        assertEquals(Arrays.asList("LOADED"), this.actions());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void saveOnlyIfChangedWritesNothingWithoutAChange() {
        // With ONLY_IF_CHANGED and no change since start, neither a broadcast nor a file results.
        this.runner.send(this.runner.intent("SAVE_CACHE", "FILENAME", "ringtones").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(this.runner.broadcasts.isEmpty());
        assertFalse(this.app.getFileStreamPath("ringtones").exists());
    }

    @Test
    public void destroyedServiceSavesItsChanges() throws Exception {
        AudioCacheService service = this.runner.bind();
        service.setCurrentFile("a", false);
        this.runner.runUntilIdle();
        service.setPinned("tune", true);
        service.setStatus("tune", CacheItem.Status.DOWNLOADED);
        // Destroying the service must save "a", and readFrom reads that file back without the
        // service.
        this.runner.destroy();

        assertTrue(AudioCacheMap.readFrom(this.app.getFileStreamPath("a")).isCached("tune"));
    }

    @Test
    public void missingIndexGivesError() {
        this.runner.bind().setCurrentFile("a", false);
        this.runner.runUntilIdle();
        // A missing current index and a LOAD_CACHE for a missing file both end in ERROR.
        assertEquals(Arrays.asList("ERROR"), this.actions());

        this.runner.broadcasts.clear();
        this.runner.send(this.runner.intent("LOAD_CACHE", "FILENAME", "b"));
        assertEquals(Arrays.asList("ERROR"), this.actions());
    }

    @Test
    public void archivedIndexIsMergedAndDeleted() throws Exception {
        // The archived index is written straight to the app file "old", outside the service.
        AudioCacheMap archived = new AudioCacheMap(null);
        archived.setDownloaded("archived", true);
        archived.writeTo(this.app.getFileStreamPath("old"));
        AudioCacheService service = this.runner.bind();
        service.setPinned("current", true);

        this.runner.send(new Intent(this.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals(Arrays.asList("LOADED"), this.actions());
        assertTrue(service.isCached("archived"));
        assertTrue(service.isCached("current"));
        // After the merge the archive file is gone, and isNotFound reports it.
        assertFalse(this.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(this.app, "old"));
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedThere() throws Exception {
        String uri = this.uri("/tune.mp3");
        AudioCacheService service = this.runner.bind();
        service.setCurrentFile("a", false);
        this.runner.runUntilIdle();
        // The download is queued while "a" is current; switching to "b" before it runs means the
        // result is recorded in the "a" file rather than in b's map.
        assertTrue(service.enqueueDownload(uri));
        service.setCurrentFile("b", false);
        this.runner.runUntilIdle();

        assertEquals(uri, extra(this.runner.received("DOWNLOADED").get(0), "FROM_URI"));
        assertTrue(AudioCacheMap.readFrom(this.app.getFileStreamPath("a")).isCached(uri));
        assertFalse(service.hasEntry(uri));
    }
}
