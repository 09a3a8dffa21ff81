/*
 * Exercises the audio cache end to end under Robolectric. Each test binds AudioCacheService and
 * downloads from a loopback HttpServer, then checks the local broadcasts the receiver records, the
 * files on disk and the cache's answers. The request path chooses the server's behavior: .html is
 * served as text/html, /late answers after the downloader's read wait, /slow holds its second part
 * until slowRelease opens, and /stall sends nothing more. tearDown resets the shared static state,
 * the registered caches and the broadcast receiver.
 */
package com.garbenor.kicau_buurng_trucukan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio cache as the app's components use it: AudioCacheService bound through onBind, or sent
 * intents, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Payload the server writes once per part; tests compare files against it or against two
     * copies of it.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes enough".getBytes();
    private static final String PREFIX = "com.garbenor.kicau_buurng_trucukan.";

    private final ServiceHost host = new ServiceHost();
    /**
     * Every broadcast the receiver got, in arrival order; awaitBroadcast scans it, and some tests
     * clear it so that only later events count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened once, by a test or by tearDown; it releases the second write of /slow and ends the
     * hold of /stall.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheApi cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path decides the response: an .html suffix picks the content type, and a /late
            // prefix adds the delays.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            boolean late = exchange.getRequestURI().getPath().startsWith("/late");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            try (OutputStream body = exchange.getResponseBody()) {
                // A late server answers, and goes on, after longer than the downloader's read wait.
                Thread.sleep(late ? 1500 : 0);
                // A length of 0 makes the body chunked, so the client sees no content length.
                exchange.sendResponseHeaders(200, 0);
                body.write(SONG);
                // Flushed so the first part reaches the client before any wait, letting tests
                // observe partial progress.
                body.flush();
                if (late) {
                    Thread.sleep(1500);
                    body.write(SONG);
                } else if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    // The wait is bounded, so a test that never releases still has its handler
                    // finish within ten seconds.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    body.write(SONG);
                } else if (exchange.getRequestURI().getPath().startsWith("/stall")) {
                    // Keeps the connection open, sending nothing more until the test ends.
                    slowRelease.await(30, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after an interrupted sleep or wait; the try still
                // closes the response body.
                Thread.currentThread().interrupt();
            }
        });
        // A stalled exchange leaves the next one its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        // Needed because a filter rejects an intent carrying a category the filter doesn't list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound last, so the receiver is already listening when the service starts.
        cache = bind();
    }

    @After
    public void tearDown() {
        // Opened first, so handler threads held by /slow or /stall return instead of waiting out
        // their timeouts.
        slowRelease.countDown();
        server.stop(0);
        // The broadcast manager and the cache registry are static, so they outlive a test.
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Every cache filename the tests use is set back to null in the static registry.
        for (String filename : new String[] {"songs.cache", "first.cache", "second.cache", "small.cache"}) {
            AudioCacheService.registerCache(filename, null);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        AudioCacheService service = host.get(AudioCacheService.class);
        // Calls onBind directly instead of bindService, then unwraps the ServiceBinder to reach
        // the service object as an AudioCacheApi.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private Intent awaitBroadcast(String event, String extra, String value) {
        String action = PREFIX + "AudioCache.broadcast." + event;
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand back the match.
        Intent[] found = new Intent[1];
        host.runUntil(event + " " + value, () -> {
            for (Intent intent : broadcasts) {
                // Takes the first matching broadcast, so an earlier match satisfies the wait;
                // tests clear the list when only later events should count.
                if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only this key's STATUS_CHANGE broadcasts in arrival order; e.g. QUEUED,
            // DOWNLOADING, DOWNLOADED for a plain download.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /**
     * Requests a download and blocks until DOWNLOADED arrives for that URL, returning the URL for
     * later lookups.
     */
    private String download(String name) {
        String url = base + name;
        assertTrue(cache.requestDownload(url));
        awaitBroadcast("DOWNLOADED", PREFIX + "extra.FROM_URI", url);
        return url;
    }

    private void selectAndAwaitLoad(String filename) {
        // Cleared first, so an ERROR from an earlier selection can't satisfy the wait.
        broadcasts.clear();
        cache.selectCache(filename);
        // A new cache has no file yet: its load ends in an error for the whole cache.
        awaitBroadcast("ERROR", AudioCacheService.EXTRA_FILE, "");
    }

    @Test
    public void downloadCachesTheFileBroadcastsItsProgressAndAutoplays() throws IOException {
        String url = base + "birds/song.mp3";
        Intent play = new Intent("play");
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.download(url, false, true, autoplay));
        Intent downloaded = awaitBroadcast("DOWNLOADED", PREFIX + "extra.FROM_URI", url);

        File file = new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The cached file is named after the URL's last path part, inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isFileCached(url));
        assertEquals("song.mp3", cache.getCachedFileName(url));
        // DOWNLOADING is looked for after DOWNLOADED; it arrived earlier and is still in the list.
        awaitBroadcast("DOWNLOADING", PREFIX + "extra.FROM_URI", url);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // The autoplay intent was started as an activity, which Robolectric records instead of
        // launching.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        // A second download of the cached URL, with both flags false, is answered with
        // ALREADY_IN_CACHE.
        assertTrue(cache.download(url, false, false, null));
        awaitBroadcast("ALREADY_IN_CACHE", PREFIX + "extra.FROM_URI", url);
    }

    @Test
    public void requestsThatDownloadNothingLeaveTheForeground() {
        String url = download("song.mp3");
        assertTrue(cache.requestDownload(url));
        assertFalse(cache.requestDownload(""));
        // Neither request leaves the service's foreground notification attached.
        assertFalse(shadowOf(host.get(AudioCacheService.class)).isLastForegroundNotificationAttached());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheKeyAndAMessage() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Two kinds of failure: a refused connection, and an .html page served as text/html.
        for (String url : new String[] {"http://127.0.0.1:" + closedPort + "/song.mp3", base + "page.html"}) {
            assertTrue(cache.requestDownload(url));
            Intent error = awaitBroadcast("ERROR", AudioCacheService.EXTRA_FILE, url);
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isFileCached(url));
        }
    }

    @Test
    public void progressShowsInTheNotificationAndCancelDownloadStopsTheDownload() {
        String url = base + "slow.mp3";
        assertTrue(cache.requestDownload(url));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows the file name and SONG.length bytes, the first write
        // of /slow.
        host.runUntil("the progress notification", () -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return notification != null && "slow.mp3".equals(shadowOf(notification).getContentText())
                    && shadowOf(notification).getProgress() == SONG.length;
        });

        cache.cancelDownload(url);
        // Pumped before the release, so the cancel is processed while the downloader still waits
        // for the second write.
        host.pump();
        // The release lets the server's handler finish, and the cancelled download keeps nothing
        // of what arrives.
        slowRelease.countDown();
        awaitBroadcast("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS, "CANCELLED");

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        // The partial file, which held SONG.length bytes, is gone.
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void cancelDownloadStopsADownloadWhoseServerHasStalledAndTheNextOneRuns() {
        String url = base + "stall.mp3";
        assertTrue(cache.requestDownload(url));
        // Polls the file's length until the first write is on disk, so the download is known to be
        // partway through the body.
        host.runUntil("the stalled download's bytes", () -> new File(cache.getCachedPath(url)).length() == SONG.length);
        String next = base + "song.mp3";
        // Queued behind the stalled download, this one can run only after the cancel frees the
        // worker.
        assertTrue(cache.requestDownload(next));

        cache.cancelDownload(url);
        awaitBroadcast("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS, "CANCELLED");
        awaitBroadcast("DOWNLOADED", PREFIX + "extra.FROM_URI", next);

        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void aServerSlowerThanTheReadWaitStillDownloads() throws IOException {
        // The 1.5-second gap between the two parts of /late exceeds the downloader's 1000 ms read
        // wait, so one read spans several wait slices.
        String url = download("late.mp3");

        // The expected content is SONG twice, the two writes of /late, e.g. 2 × 39 = 78 bytes.
        byte[] twice = new byte[SONG.length * 2];
        System.arraycopy(SONG, 0, twice, 0, SONG.length);
        System.arraycopy(SONG, 0, twice, SONG.length, SONG.length);
        assertArrayEquals(twice, Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
    }

    @Test
    public void anOverwriteDownloadsOverTheCachedFile() {
        String url = download("again.mp3");
        String path = cache.getCachedPath(url);
        broadcasts.clear();

        // Downloads the cached URL again; the checks below show it reuses the same path.
        assertTrue(cache.download(url, true, false, null));
        awaitBroadcast("DOWNLOADED", PREFIX + "extra.FROM_URI", url);

        assertEquals(path, cache.getCachedPath(url));
        // The cache directory holds exactly one file, so no second copy was made.
        assertEquals(List.of(new File(path).getName()), List.of(new File(cache.getCacheDirectory()).list()));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = download("song.mp3");
        String path = cache.getCachedPath(url);

        // Sends the DELETE action as a started intent rather than through the bound API.
        app.startService(new Intent(PREFIX + "AudioCache.action.DELETE").setClass(app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
        awaitBroadcast("DELETED", PREFIX + "extra.FROM_URI", url);

        assertFalse(new File(path).exists());
        assertFalse(cache.isFileCached(url));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() {
        String url = download("song.mp3");
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "songs.cache")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        awaitBroadcast("SAVED", AudioCacheService.EXTRA_FILENAME, "songs.cache");
        assertTrue(new File(app.getFilesDir(), "songs.cache").exists());

        // Stopping the service and clearing its registry entry means the new binding's item can
        // only come back from the saved file.
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("songs.cache", null);
        cache = bind();
        assertFalse(cache.containsItem(url));
        cache.selectCache("songs.cache");
        awaitBroadcast("LOADED", AudioCacheService.EXTRA_FILENAME, "songs.cache");

        assertTrue(cache.isFileCached(url));
    }

    @Test
    public void selectCacheSavesTheOldOneAndMergeAndDeleteTakesItsItemsBack() throws IOException {
        selectAndAwaitLoad("first.cache");
        String url = download("song.mp3");

        // Selecting second.cache saves first.cache, which AudioCacheMap.read then confirms from
        // disk.
        selectAndAwaitLoad("second.cache");
        awaitBroadcast("SAVED", AudioCacheService.EXTRA_FILENAME, "first.cache");
        assertTrue(AudioCacheMap.read(app, "first.cache").isCached(url));
        assertFalse(cache.containsItem(url));

        // The items of first.cache are loaded into the current cache, then its file is deleted,
        // which the loop below waits for.
        cache.mergeAndDeleteCache("first.cache");
        awaitBroadcast("LOADED", AudioCacheService.EXTRA_FILENAME, "first.cache");
        assertTrue(cache.isFileCached(url));
        host.runUntil("the merged file's deletion", () -> !new File(app.getFilesDir(), "first.cache").exists());
    }

    @Test
    public void selectingTheFirstCacheKeepsTheItemsOfTheUnnamedOne() {
        // Downloaded before any cache file is selected; selecting first.cache afterwards keeps the
        // item.
        String url = download("song.mp3");
        selectAndAwaitLoad("first.cache");
        assertTrue(cache.isFileCached(url));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws IOException {
        selectAndAwaitLoad("first.cache");
        String url = base + "slow.mp3";
        assertTrue(cache.requestDownload(url));
        // Waits until the download is under way, so the cache switch happens partway through the
        // body.
        awaitBroadcast("DOWNLOADING", PREFIX + "extra.FROM_URI", url);

        selectAndAwaitLoad("second.cache");
        slowRelease.countDown();
        awaitBroadcast("DOWNLOADED", PREFIX + "extra.FROM_URI", url);

        AudioCacheMap first = AudioCacheMap.read(app, "first.cache");
        assertTrue(first.isCached(url));
        // Both parts of /slow, 2 × SONG.length bytes, reached the file recorded in first.cache.
        assertEquals(2 * SONG.length, new File(first.getPath(url)).length());
        assertFalse(cache.containsItem(url));
    }

    @Test
    public void aFullCacheDeletesTheOldestCachedFile() {
        // Registers the map before selecting small.cache, so the selection uses it; two downloads
        // then show only one cached file is kept.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
        cache.selectCache("small.cache");
        String oldest = download("one.mp3");
        String path = cache.getCachedPath(oldest);

        download("two.mp3");

        awaitBroadcast("DELETED", PREFIX + "extra.FROM_URI", oldest);
        assertFalse(new File(path).exists());
        assertFalse(cache.containsItem(oldest));
    }

    @Test
    public void anUnreadableCacheFileEndsInAnError() throws IOException {
        // Unparsable content fails the load with the same ERROR as a missing file, and downloads
        // still work afterwards.
        Files.write(new File(app.getFilesDir(), "songs.cache").toPath(), "not a cache".getBytes());
        selectAndAwaitLoad("songs.cache");
        assertTrue(download("song.mp3").endsWith("song.mp3"));
    }

    /** A FIFO holds the save until the test has read it; a change made then waits for the next save. */
    @Test
    public void aChangeBeforeTheSaveIsConfirmedIsSavedNextTime() throws Exception {
        File file = new File(app.getFilesDir(), "songs.cache");
        // mkfifo needs a POSIX host; the saver's write to the FIFO blocks until the test reads it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "songs.cache");
        app.startService(save);
        // Waits until the saver thread is at the FIFO, so its write is pending.
        host.awaitOpening("IntentService[AudioCacheSaver]");
        // Reading drains the save's bytes, and deleting the FIFO lets the next save write a
        // regular file.
        Files.readAllBytes(file.toPath());
        assertTrue(file.delete());
        String url = base + "song.mp3";
        // This change is made while the first save is still unconfirmed.
        cache.setStatus(url, CacheItem.Status.QUEUED);
        awaitBroadcast("SAVED", AudioCacheService.EXTRA_FILENAME, "songs.cache");

        broadcasts.clear();
        // ONLY_IF_CHANGED still writes, because the QUEUED change was not part of the first save.
        app.startService(save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        awaitBroadcast("SAVED", AudioCacheService.EXTRA_FILENAME, "songs.cache");
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, "songs.cache").getStatus(url));
    }

    /** A FIFO holds the loader and the saver at their file until the test has stopped them. */
    @Test
    public void helpersStoppedWhileTheyWorkReportCancelled() throws Exception {
        File loaded = new File(app.getFilesDir(), "first.cache");
        File saved = new File(app.getFilesDir(), "second.cache");
        for (File fifo : new File[] {loaded, saved}) {
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        }
        cache.selectCache("first.cache");
        // The loader is stopped while it is blocked at first.cache.
        host.awaitOpening("IntentService[AudioCacheLoader]");
        host.stop(AudioCacheLoader.class);
        // The write unblocks the loader's read, after which it reports CANCELLED instead of
        // LOADED.
        Files.write(loaded.toPath(), "1024\n".getBytes());
        awaitBroadcast("CANCELLED", AudioCacheService.EXTRA_FILENAME, "first.cache");

        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "second.cache"));
        host.awaitOpening("IntentService[AudioCacheSaver]");
        host.stop(AudioCacheSaver.class);
        // Reading releases the saver's blocked write, so it can report CANCELLED.
        Files.readAllBytes(saved.toPath());
        awaitBroadcast("CANCELLED", AudioCacheService.EXTRA_FILENAME, "second.cache");
    }
}
