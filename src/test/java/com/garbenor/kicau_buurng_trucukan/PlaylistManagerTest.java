/*
 * Starts each of the four playlist managers with explicit intents, collects the local broadcasts
 * they send, and reads their static state by reflection, because each manager names its status
 * query, loading query and current-playlist accessors differently. request builds an action from
 * the package prefix and the screen id, extra builds extra keys that carry no screen id, and send
 * clears the collected broadcasts, starts the service and waits for one event. The current
 * playlist is static, so setUp clears it before each test. The tests cover load, expand, save and
 * cancel, and check each status and error that a manager reports.
 */
package com.garbenor.kicau_buurng_trucukan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the four playlist managers, started by intent as the app's components start them, its
 * results read from its local broadcasts, its current playlist and its static status queries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "birds.playlist";

    /**
     * Each row gives the manager class, the screen id used in its action names, the package
     * prefix, the names of its static status and loading queries, and the suffix of its get and
     * set playlist methods.
     */
    @Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {AudioPlayerPlaylistManager.class, "Audioplayer_1588368169_7653f9afa4",
                        "com.garbenor", "readStatus", "isLoadingOrExpanding", "CurrentPlaylist"},
                new Object[] {Audioplayer_1588368168_58ebc976af_PlaylistManager.class, "Audioplayer_1588368168_58ebc976af",
                        "com.garbenor", "getStatus", "isLoading", "CurrentPlaylist"},
                new Object[] {Audioplayer_1588368169_82e0ede829_PlaylistManager.class, "Audioplayer_1588368169_82e0ede829",
                        "com.garbenor", "readStatus", "isLoadingOrExpanding", "CurrentPlaylist"},
                new Object[] {Audioplayer_1588368168_317645e3f8_PlaylistManager.class, "Audioplayer_1588368168_317645e3f8",
                        "com.sample_dev", "readStatus", "isLoading", "SharedPlaylist"});
    }

    private final Class<? extends Service> manager;
    private final String screen;
    private final String packagePrefix;
    private final String statusQuery;
    private final String loadingQuery;
    private final String playlistAccessor;
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every broadcast is kept in the order it arrives, and the cancel test relies on that order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;

    public PlaylistManagerTest(Class<? extends Service> manager, String screen, String packagePrefix,
            String statusQuery, String loadingQuery, String playlistAccessor) {
        this.manager = manager;
        this.screen = screen;
        // The prefix gets its package segment and trailing dot here, so request, extra and await
        // only append to it.
        this.packagePrefix = packagePrefix + ".kicau_buurng_trucukan.";
        this.statusQuery = statusQuery;
        this.loadingQuery = loadingQuery;
        this.playlistAccessor = playlistAccessor;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter takes all five events for this screen only, because every action contains the
        // screen id.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(packagePrefix + screen + ".PlaylistManager.broadcast." + event);
        }
        // An intent that carries categories matches only a filter that has all of them, so
        // broadcasts sent with CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is held in a static of the manager class, so it is cleared here and
        // not inherited from an earlier test.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * This invokes a static method of the manager with one argument, and setAccessible lets it
     * reach methods that are not public.
     */
    private Object call(String method, Class<?> parameterType, Object argument) throws Exception {
        Method query = manager.getDeclaredMethod(method, parameterType);
        query.setAccessible(true);
        return parameterType == null ? query.invoke(null) : query.invoke(null, argument);
    }

    private PlaylistStatus status() throws Exception {
        // Each status query takes a ContextWrapper, and the Application is one.
        return (PlaylistStatus) call(statusQuery, ContextWrapper.class, app);
    }

    private Playlist current() throws Exception {
        // The getter takes no argument, so it is looked up here rather than through call.
        Method getter = manager.getDeclaredMethod("get" + playlistAccessor);
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("set" + playlistAccessor, Playlist.class, playlist);
    }

    private Intent request(String action) {
        // setClass makes the intent explicit, so it reaches this manager class directly.
        return new Intent(packagePrefix + screen + ".PlaylistManager.action." + action).setClass(app, manager);
    }

    private String extra(String name) {
        // Extra keys carry no screen id, so managers that share a prefix read the same keys.
        return packagePrefix + "PlaylistManager.extra." + name;
    }

    private Intent expandRequest(String arrays, String titles) {
        // The request passes the resource ids of four parallel arrays: arrays names the files,
        // descriptions and track types, while titles names the titles, so passing another screen's
        // name can give titles of a different length.
        return request("EXPAND")
                .putExtra(extra("FILES_RES_ID"), app.getResources().getIdentifier(arrays + "_files", "array", app.getPackageName()))
                .putExtra(extra("TITLES_RES_ID"), app.getResources().getIdentifier(titles + "_titles", "array", app.getPackageName()))
                .putExtra(extra("DESCRIPTIONS_RES_ID"), app.getResources().getIdentifier(arrays + "_descriptions", "array", app.getPackageName()))
                .putExtra(extra("TRACK_TYPES_RES_ID"), app.getResources().getIdentifier(arrays + "_track_types", "array", app.getPackageName()));
    }

    /** Starts the request and waits for the broadcast of the event that follows it. */
    private Intent send(Intent request, String event) {
        // Clearing first means await can only match an event that followed this request.
        broadcasts.clear();
        app.startService(request);
        return await(event);
    }

    private Intent await(String event) {
        String action = packagePrefix + screen + ".PlaylistManager.broadcast." + event;
        host.runUntil(action, () -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(action)));
        // If the event arrived more than once, the earliest one is returned.
        return broadcasts.stream().filter(intent -> intent.getAction().equals(action)).findFirst().get();
    }

    /**
     * Every field is set so that assertSamePlaylist checks each one through a save and a load.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("birds", "Bird songs");
        playlist.author = "author";
        playlist.artworkUrl = "https://example.com/kicau/art.png";
        playlist.description = "description";
        playlist.location = "location";
        playlist.category = "category";
        playlist.options = "options";
        playlist.folder = "folder";
        playlist.source = "source";
        playlist.mode = "mode";
        playlist.items.add(new AudioItem("/music/kenari.mp3", "Kenari", "Canary trills", "audio/mpeg"));
        return playlist;
    }

    /**
     * Fields are compared as one list and items pairwise by index, so the order of items matters.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(Arrays.asList(expected.id, expected.title, expected.author, expected.artworkUrl, expected.description,
                        expected.location, expected.category, expected.options, expected.folder, expected.source, expected.mode),
                Arrays.asList(actual.id, actual.title, actual.author, actual.artworkUrl, actual.description,
                        actual.location, actual.category, actual.options, actual.folder, actual.source, actual.mode));
        assertEquals(expected.items.size(), actual.items.size());
        for (int i = 0; i < expected.items.size(); i++) {
            AudioItem want = expected.items.get(i);
            AudioItem got = actual.items.get(i);
            assertEquals(Arrays.asList(want.path, want.name, want.title, want.description, want.trackType),
                    Arrays.asList(got.path, got.name, got.title, got.description, got.trackType));
        }
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, FILE);

        // With a max age of 0, the file saved a moment before still loads and the status becomes
        // FRESH.
        Intent loaded = send(request("LOAD").putExtra(extra("FILENAME"), FILE).putExtra(extra("MAX_AGE_MILLISECS"), 0L),
                "PLAYLIST_LOADED");

        assertEquals(FILE, loaded.getStringExtra(extra("FILENAME")));
        assertEquals("birds", loaded.getStringExtra(extra("PLAYLIST_ID")));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSamePlaylist(sample(), current());
        // The loaded playlist is the same object that AudioService returns.
        assertSame(current(), AudioService.getPlaylist());
    }

    @Test
    public void loadReportsAStaleMissingOrUnnamedFile() throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, FILE);
        // The file is dated back two days: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));

        // Sent without a max age, a two-day-old file is reported as stale, so the default limit is
        // shorter than two days.
        Intent stale = send(request("LOAD").putExtra(extra("FILENAME"), FILE), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(extra("STATUS")));
        Intent missing = send(request("LOAD").putExtra(extra("FILENAME"), "none.playlist"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(extra("STATUS")));
        // An empty file name is an error rather than a missing file, and it leaves the manager's
        // status at ERROR_LOADING.
        Intent unnamed = send(request("LOAD").putExtra(extra("FILENAME"), ""), "ERROR");
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(extra("STATUS")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // None of the three loads made a playlist current.
        assertNull(current());
    }

    @Test
    public void expandBuildsTheItemsAndSavesThemForALaterLoad() throws Exception {
        // Expansion fills in the current playlist, so one must be set first.
        setCurrent(sample());
        String arrays = "audioplayer_1588368169_7653f9afa4";

        // With SAVE_AFTER_EXPANDING and a file name, the request ends in PLAYLIST_SAVED.
        send(expandRequest(arrays, arrays).putExtra(extra("SAVE_AFTER_EXPANDING"), true).putExtra(extra("FILENAME"), FILE),
                "PLAYLIST_SAVED");

        // send cleared the list only before the request, so this finds the expand event that the
        // same request sent.
        Intent expanded = await("PLAYLIST_EXPANDED");
        Playlist playlist = current();
        // The sample's id survives expansion, while the item list is rebuilt with one item per
        // title.
        assertEquals("birds", expanded.getStringExtra(extra("PLAYLIST_ID")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(playlist, AudioService.getPlaylist());
        String[] titles = app.getResources().getStringArray(R.array.audioplayer_1588368169_7653f9afa4_titles);
        assertEquals(titles.length, playlist.items.size());
        AudioItem first = playlist.items.get(0);
        // The first item takes its title and description from the arrays, "murai_batu.mp3" as its
        // name, and audio/mpeg as its track type.
        assertEquals(Arrays.asList(titles[0], "murai_batu.mp3", "audio/mpeg",
                        app.getResources().getStringArray(R.array.audioplayer_1588368169_7653f9afa4_descriptions)[0]),
                Arrays.asList(first.title, first.name, first.trackType, first.description));

        // Clearing the current playlist before the load shows that the file, and not memory,
        // supplies the playlist.
        setCurrent(null);
        send(request("LOAD").putExtra(extra("FILENAME"), FILE), "PLAYLIST_LOADED");
        assertSamePlaylist(playlist, current());
    }

    @Test
    public void expandFailsOnArraysOfUnequalLengthOrWithoutAPlaylist() throws Exception {
        setCurrent(sample());
        // Titles from another screen paired with this screen's other arrays differ in length, so
        // expansion fails and the sample keeps its single item.
        Intent unequal = send(expandRequest("audioplayer_1588368169_7653f9afa4", "audioplayer_1588368168_58ebc976af"), "ERROR");
        assertEquals("ERROR_EXPANDING", unequal.getStringExtra(extra("STATUS")));
        assertEquals(1, current().items.size());

        setCurrent(null);
        // With matching arrays but no current playlist, expansion fails as well.
        Intent none = send(expandRequest("audioplayer_1588368169_7653f9afa4", "audioplayer_1588368169_7653f9afa4"), "ERROR");
        assertEquals("ERROR_EXPANDING", none.getStringExtra(extra("STATUS")));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(sample());
        // The saved event repeats the file name that was written.
        assertEquals(FILE, send(request("SAVE").putExtra(extra("FILENAME"), FILE), "PLAYLIST_SAVED")
                .getStringExtra(extra("FILENAME")));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertSamePlaylist(sample(), file.getPlaylist(app));

        // Without a file name the save fails, and it fails again when there is no current
        // playlist.
        assertEquals("ERROR_SAVING", send(request("SAVE"), "ERROR").getStringExtra(extra("STATUS")));
        setCurrent(null);
        assertEquals("ERROR_SAVING", send(request("SAVE").putExtra(extra("FILENAME"), FILE), "ERROR")
                .getStringExtra(extra("STATUS")));
    }

    /** A FIFO holds the load at its file while the status is read and the cancel is sent. */
    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        File fifo = app.getFileStreamPath(FILE);
        fifo.getParentFile().mkdirs();
        // mkfifo creates a named pipe at the playlist's path, and reading the pipe blocks until
        // something writes to it, so the load stays running; the command must exist on the test
        // machine.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        setCurrent(sample());
        app.startService(request("LOAD").putExtra(extra("FILENAME"), FILE));
        // The host is keyed by the last ten characters of the screen id, and this wait comes
        // before the status is read.
        host.awaitOpening(screen.substring(screen.length() - 10));
        assertEquals(PlaylistStatus.LOADING, status());
        // While blocked, the manager reports LOADING and its loading query is true, but it is not
        // expanding.
        assertTrue((Boolean) call(loadingQuery, ContextWrapper.class, app));
        assertEquals(false, call("isExpanding", ContextWrapper.class, app));

        // The expansion is queued behind the blocked load, and the cancel request follows it.
        app.startService(expandRequest("audioplayer_1588368169_7653f9afa4", "audioplayer_1588368169_7653f9afa4"));
        app.startService(request("CANCEL"));
        // The host delivers both starts before the pipe is fed.
        host.pump();
        new Playlist.PlaylistFile(sample()).save(app, "other.playlist");
        // Writing a valid playlist into the pipe lets the blocked read finish, and the cancel must
        // still take effect over it.
        Files.write(fifo.toPath(), Files.readAllBytes(app.getFileStreamPath("other.playlist").toPath()));

        // The load's cancellation arrives first and the queued expansion's second, and the sample
        // stays current because neither the piped playlist nor the expansion replaced it.
        host.runUntil("both cancellations", () -> broadcasts.size() >= 2);
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(extra("STATUS")));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(extra("STATUS")));
        assertSamePlaylist(sample(), current());
    }
}
