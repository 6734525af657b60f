/*
 * Drives AudioCacheService under Robolectric using URLs from url(), and checks the broadcasts it
 * sends for download, autoplay, cancel, delete, error, save, load, cache switch and merge. Each
 * test sends commands with startCommand. runNext then runs the helper service the command started:
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. waitFor polls got()
 * until the expected broadcast has arrived. Action and extra names are written out under the
 * prefix P, so the tests also pin the strings the service must use.
 */
package com.draderen.onedirectiondailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends LocalServerTestBase {

    /**
     * Names spelt out as strings rather than taken from the service, so a renamed action fails
     * these tests.
     */
    private static final String STATUS_CHANGE = P + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String SAVED = P + "AudioCache.broadcast.SAVED";
    private static final String LOADED = P + "AudioCache.broadcast.LOADED";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";

    private String tmpdir;

    // As on Android, where java.io.tmpdir is the app's cache directory.
    @Before
    public void useCacheDir() {
        // The previous value is kept so restoreTmpdir can put it back after each test.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    @After
    public void restoreTmpdir() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private ServiceController<AudioCacheService> startCache() {
        // The START action brings the service up before any command is sent to it.
        return start(AudioCacheService.class, new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.START"));
    }

    /**
     * Builds a command carrying one string extra. For example, command("DOWNLOAD", "FROM_URI", u)
     * gives action P + "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI" set to u.
     */
    private static Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> cache) {
        // Calls onBind directly and unwraps the binder, so tests can call service methods without
        // a connection. The unchecked cast holds only while onBind returns a LocalBinder.
        return ((LocalBinder<AudioCacheService>) cache.get().onBind(new Intent())).getService();
    }

    /**
     * Keeps only broadcasts about this uri, in the order they were received, so a test can compare
     * the whole sequence.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : got(STATUS_CHANGE)) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return statuses;
    }

    /**
     * Sends the request, runs the FileDownloader it started and waits until the uri reports the
     * given status. The downloader is returned so a cancel can later be delivered to it.
     */
    private ServiceController<FileDownloader> download(ServiceController<AudioCacheService> cache, Intent request, String status) throws Exception {
        String uri = request.getStringExtra(FROM_URI);
        cache.withIntent(request).startCommand(0, 1);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(() -> statuses(uri).contains(status));
        return downloader;
    }

    // Downloads uri in a service that then saves its cache as name and ends, like its process.
    private String downloadAndSave(String uri, String name) throws Exception {
        ServiceController<AudioCacheService> first = startCache();
        download(first, command("DOWNLOAD", "FROM_URI", uri), "DOWNLOADED");
        // The path is read before saving, so a later load can be checked to map the uri to the
        // same file.
        String path = first.get().getLocalPath(uri);
        // The start id is 2 because the download command used 1.
        first.withIntent(command("SAVE_CACHE", "FILENAME", name)).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        waitFor(() -> !got(SAVED).isEmpty());
        // The SAVED broadcast must name the file it wrote.
        assertEquals(name, got(SAVED).get(0).getStringExtra(FILENAME));
        destroy(first);
        // A new process starts with no maps registered.
        AudioCacheService.registerMap(name, null);
        return path;
    }

    @Test
    public void downloadIsCachedAndAutoplayed() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(cache, command("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), "DOWNLOADED");

        // The status broadcasts must be exactly these three, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = got(DOWNLOADED).get(0).getStringExtra(TO_PATH);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        // The autoplay PendingIntent is the first broadcast the application sends.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached uri answers ALREADY_IN_CACHE with the same path and starts
        // no FileDownloader, which the null next service checks.
        cache.withIntent(command("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        waitFor(() -> !got(P + "AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());
        assertEquals(path, got(P + "AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is downloading, so the download notification stays down.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = url("/slow.mp3");
        // slow.mp3 is held by the server, so the download stays in DOWNLOADING.
        ServiceController<FileDownloader> downloader = download(cache, command("DOWNLOAD", "FROM_URI", uri), "DOWNLOADING");
        // The cancel comes while the transfer waits for the rest of the file.
        waitFor(() -> !got(FileDownloader.ACTION_PROGRESS).isEmpty());

        // cancelDownload only starts a service intent; the download keeps going until that intent
        // is delivered.
        bind(cache).cancelDownload(uri);
        // Android hands the cancel to the running downloader.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> statuses(uri).contains("CANCELLED"));
        // Besides the broadcast, the cache item itself must end in CANCELLED.
        assertEquals(CacheItem.Status.CANCELLED, cache.get().getCacheItem(uri).status);
    }

    @Test
    public void deleteRemovesFileAndServerFailureIsAnError() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = url("/song.mp3");
        download(cache, command("DOWNLOAD", "FROM_URI", uri), "DOWNLOADED");
        String path = cache.get().getLocalPath(uri);

        // DELETE must broadcast the removed path, remove the file and leave the uri undownloaded.
        cache.withIntent(command("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        waitFor(() -> !got(P + "AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(path, got(P + "AudioCache.broadcast.DELETED").get(0).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.get().isDownloaded(uri));

        String missing = url("/missing.mp3");
        // missing.mp3 is expected to fail on the server side, giving an ERROR status and an ERROR
        // broadcast whose message contains 404.
        download(cache, command("DOWNLOAD", "FROM_URI", missing), "ERROR");
        Intent error = got(P + "AudioCache.broadcast.ERROR").get(0);
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        cache.withIntent(command("SAVE_CACHE", "FILENAME", "c")).startCommand(0, 2);
        // Idling delivers the SAVE_CACHE work, so the saver has been started before runNext looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        runNext(AudioCacheSaver.class);
        // The file is written once the saver's SAVED waits for the main thread.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(5);
        } while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline);
        // This change lands while the save is in progress. The cache must stay marked as changed,
        // so the ONLY_IF_CHANGED save below starts AudioCacheSaver again instead of skipping it.
        bind(cache).setStatus(url("/song.mp3"), CacheItem.Status.QUEUED);
        waitFor(() -> !got(SAVED).isEmpty());

        cache.withIntent(command("SAVE_CACHE", "FILENAME", "c").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        String uri = url("/song.mp3");
        String path = downloadAndSave(uri, "saved");
        ServiceController<AudioCacheService> second = startCache();
        // The start id is 1 because this is a fresh service.
        second.withIntent(command("LOAD_CACHE", "FILENAME", "saved")).startCommand(0, 1);
        // The service takes a LOADED only for its current cache, which switchCache names.
        bind(second).switchCache("saved");
        runNext(AudioCacheLoader.class);
        waitFor(() -> !got(LOADED).isEmpty());
        // The loaded cache must report the uri as downloaded, at the path the first service used.
        assertTrue(second.get().isDownloaded(uri));
        assertEquals(path, second.get().getLocalPath(uri));
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInOldCache() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        AudioCacheService service = bind(cache);
        // Switching to a cache name starts AudioCacheLoader for it.
        service.switchCache("old");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String uri = url("/slow.mp3");
        download(cache, command("DOWNLOAD", "FROM_URI", uri), "DOWNLOADING");

        // Switching away while slow.mp3 is still downloading saves "old" first, so the saved file
        // does not yet hold the uri. The loader for "new" is then started.
        service.switchCache("new");
        runNext(AudioCacheSaver.class);
        waitFor(() -> !got(SAVED).isEmpty());
        assertFalse(AudioCacheMap.read(app.getFileStreamPath("old")).isDownloaded(uri));
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Releasing the held transfer lets slow.mp3 finish after the switch.
        release.countDown();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The finished download goes to AudioCacheUpdater, which records it in the saved "old"
        // file with the broadcast path, and the current cache no longer tracks the uri.
        runNext(AudioCacheUpdater.class);
        waitFor(() -> !got(DOWNLOADED).isEmpty());
        AudioCacheMap old = AudioCacheMap.read(app.getFileStreamPath("old"));
        assertTrue(old.isDownloaded(uri));
        assertEquals(got(DOWNLOADED).get(0).getStringExtra(TO_PATH), old.getLocalPath(uri));
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void mergeCacheJoinsSavedItemsOnce() throws Exception {
        String saved = url("/song.mp3");
        downloadAndSave(saved, "other");
        ServiceController<AudioCacheService> second = startCache();
        // The query string gives a second, distinct uri for the same file.
        String own = url("/song.mp3?own");
        download(second, command("DOWNLOAD", "FROM_URI", own), "DOWNLOADED");
        bind(second).mergeCache("other");
        runNext(AudioCacheLoader.class);
        // The merge is done once LOADED has arrived and the "other" file has been removed.
        waitFor(() -> !got(LOADED).isEmpty() && !app.getFileStreamPath("other").exists());
        assertTrue(second.get().isDownloaded(saved));
        assertTrue(second.get().isDownloaded(own));

        // A second merge of "other" starts no service, so saved items are joined only once.
        bind(second).mergeCache("other");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
