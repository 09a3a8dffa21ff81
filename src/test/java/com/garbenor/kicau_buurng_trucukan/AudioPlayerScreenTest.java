/*
 * Drives each of the three player screens through Robolectric against playlist files written into
 * app storage, with a ServiceHost running the playlist managers that the screens start. setUp
 * writes a folder of MP3 and M3U files, savePlaylist stores a playlist under the screen's playlist
 * id, open builds the activity and waits until the grid shows items, and tap clicks a grid child
 * by its text. Every wait goes through host.runUntil with a condition, because the screens fill in
 * only after their managers answer. tearDown destroys every opened screen before it stops the
 * host.
 */
package com.garbenor.kicau_buurng_trucukan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The three player screens, opened and tapped as a user does, with their playlist managers run
 * by the ServiceHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerScreenTest {

    /**
     * Each row gives the screen class, the playlist id that names its saved file and its default
     * resource arrays, and the extra tag text that dialog 2 shows for the tagged file on that
     * screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[] {Audioplayer_1588368169_7653f9afa4.class, "Audioplayer_1588368169_7653f9afa4", "Dawn Chorus"},
                new Object[] {Audioplayer_1588368168_58ebc976af.class, "Audioplayer_1588368168_58ebc976af", "Year: 2019"},
                new Object[] {AudioPlayerActivity.class, "Audioplayer_1588368169_82e0ede829", "Genre: 12"});
    }

    private final Class<? extends AudioPlayerScreen> screen;
    private final String playlistId;
    /** What dialog 2 shows of the tag beside the artist and album. */
    private final String tagShows;
    private final ServiceHost host = new ServiceHost();
    /**
     * Every controller built by open is kept here so that tearDown can destroy it.
     */
    private final List<ActivityController<? extends AudioPlayerScreen>> opened = new ArrayList<>();
    private Application app;
    private File music;

    public AudioPlayerScreenTest(Class<? extends AudioPlayerScreen> screen, String playlistId, String tagShows) {
        this.screen = screen;
        this.playlistId = playlistId;
        this.tagShows = tagShows;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        music = new File(app.getFilesDir(), "music");
        // mkdirs returns false when the folder already exists, so this assertion needs each test
        // to begin without it.
        assertTrue(music.mkdirs());
        // The file is 400 bytes and its last 128 bytes hold an ID3v1 tag: copying at 272 (400 -
        // 128) places "TAG", then 30 bytes each of title, artist and album and the 4-byte year,
        // and leaves the 30-byte comment as zeros.
        byte[] tagged = new byte[400];
        byte[] tag = "TAGDawn Chorus                   Bird Artist                   Forest Album                  2019"
                .getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tag, 0, tagged, 272, tag.length);
        // The tag's final byte is the genre, 12, which the third screen shows as "Genre: 12".
        tagged[399] = 12;
        Files.write(new File(music, "tagged.mp3").toPath(), tagged);
        // This file is all zeros, so it has no "TAG" marker and its track info comes out with an
        // empty artist.
        Files.write(new File(music, "untagged.mp3").toPath(), new byte[400]);
        // Two EXTINF entries whose titles, Dawn and Dusk, are what the track list is expected to
        // show, one per line.
        Files.write(new File(music, "birds.m3u").toPath(),
                "#EXTM3U\n#EXTINF:12,Dawn\ntagged.mp3\n#EXTINF:30,Dusk\n/music/dusk.mp3\n".getBytes());
        // Only the header is written, so the file has no tracks and produces the empty-track-list
        // message.
        Files.write(new File(music, "empty.m3u").toPath(), "#EXTM3U\n".getBytes());
    }

    @After
    public void tearDown() {
        // The broadcast manager is static: screens left open would go on answering the managers.
        opened.forEach(ActivityController::destroy);
        host.stopAll();
    }

    private void savePlaylist(String... names) throws IOException {
        Playlist playlist = new Playlist(playlistId, "Test");
        for (String name : names) {
            // Names that start with "https:" stay as given, and any other name is resolved inside
            // the music folder, so "missing.mp3" points at a file that does not exist.
            String path = name.startsWith("https:") ? name : new File(music, name).getPath();
            // The second argument is the text after the last slash, so the URL entry becomes
            // "url.mp3" and a name with no slash stays whole because lastIndexOf gives -1; this is
            // the text the grid shows and tap looks for.
            playlist.items.add(new AudioItem(path, name.substring(name.lastIndexOf('/') + 1), name + " described", "audio/mpeg"));
        }
        // The playlist is written under the same name that a screen's first open saves its
        // defaults to, so open loads this playlist instead.
        new Playlist.PlaylistFile(playlist).save(app, playlistId + ".playlist");
    }

    private AudioPlayerScreen open() {
        // setup takes the activity through create, start and resume, but the playlist arrives
        // later from its manager, hence the wait for the grid to gain children.
        ActivityController<? extends AudioPlayerScreen> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        AudioPlayerScreen activity = controller.get();
        host.runUntil("the playlist", () -> grid(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView grid(AudioPlayerScreen activity) {
        return activity.findViewById(R.id.grid);
    }

    private static List<String> titles(AudioPlayerScreen activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            // Each grid child is read as a TextView whose text is the item's shown title.
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void tap(AudioPlayerScreen activity, String title) {
        // The title must be among the grid's current children; otherwise indexOf gives -1 and
        // there is no child to click.
        grid(activity).getChildAt(titles(activity).indexOf(title)).performClick();
    }

    /** Waits for dialog 2 to show a text holding every part, and dismisses it. */
    private void awaitTrackInfo(String... parts) {
        host.runUntil("dialog 2 with " + Arrays.toString(parts), () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog, no dialog at all or a closed dialog does not count yet, so the
            // wait goes on; any other dialog is read as an AlertDialog.
            if (dialog instanceof ProgressDialog || dialog == null || !dialog.isShowing()) {
                return false;
            }
            String text = shadowOf((AlertDialog) dialog).getMessage().toString();
            return Arrays.stream(parts).allMatch(text::contains);
        });
        // Dismissing the dialog lets the next wait skip it, because a closed dialog fails the
        // check above.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private void awaitTrackList(AudioPlayerScreen activity, String text) {
        // The whole text of the track_list view must match, not just a part of it.
        host.runUntil("the track list " + text,
                () -> text.equals(((TextView) activity.findViewById(R.id.track_list)).getText().toString()));
    }

    @Test
    public void firstOpenExpandsAndSavesTheDefaultPlaylistAndTheNextOpenLoadsIt() throws IOException {
        // The default titles come from the string array named after the lower-cased playlist id
        // plus "_titles".
        List<String> defaults = Arrays.asList(app.getResources().getStringArray(
                app.getResources().getIdentifier(playlistId.toLowerCase() + "_titles", "array", app.getPackageName())));
        // No saved file exists yet, so the screen shows the defaults.
        assertEquals(defaults, titles(open()));
        File file = app.getFileStreamPath(playlistId + ".playlist");
        // Waiting for the first open's save to land keeps it from overwriting the playlist saved
        // below.
        host.runUntil("the saved playlist", file::exists);
        host.stopAll();

        // The file is overwritten with one item, so a second open that shows only "tagged.mp3"
        // must have loaded the file rather than expanded the defaults again.
        savePlaylist("tagged.mp3");
        assertEquals(Arrays.asList("tagged.mp3"), titles(open()));
    }

    @Test
    public void aTapShowsTheItemsTrackInfo() throws IOException {
        savePlaylist("tagged.mp3", "untagged.mp3", "https://example.com/kicau/url.mp3", "missing.mp3");
        AudioPlayerScreen activity = open();

        tap(activity, "tagged.mp3");
        // The tagged file shows its artist and album together with this screen's own tag field
        // from the parameters.
        awaitTrackInfo("tagged.mp3", "Bird Artist", "Forest Album", tagShows);
        tap(activity, "untagged.mp3");
        // Without a tag, and for a remote URL, the artist line is present but empty.
        awaitTrackInfo("untagged.mp3", "Artist: \n");
        tap(activity, "url.mp3");
        awaitTrackInfo("url.mp3", "Artist: \n");
        tap(activity, "missing.mp3");
        // An item whose file does not exist gives a toast instead of dialog 2.
        host.runUntil("the toast", () -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTapShowsTheItemsTrackList() throws IOException {
        savePlaylist("birds.m3u", "tagged.mp3", "empty.m3u", "missing.m3u");
        AudioPlayerScreen activity = open();

        tap(activity, "birds.m3u");
        // An M3U lists its EXTINF titles, one per line.
        awaitTrackList(activity, "Dawn\nDusk");
        tap(activity, "tagged.mp3");
        // A plain audio file lists only its own name.
        awaitTrackList(activity, "tagged.mp3");
        tap(activity, "empty.m3u");
        // An M3U with no entries and one that cannot be read each give a message formatted with
        // the item's name.
        awaitTrackList(activity, app.getString(R.string.track_list_empty, "empty.m3u"));
        tap(activity, "missing.m3u");
        awaitTrackList(activity, app.getString(R.string.track_list_unreadable, "missing.m3u"));
    }

    @Test
    public void theTrackInfoMenuItemShowsDialog2OnceInfoIsReady() throws IOException {
        savePlaylist("https://example.com/kicau/url.mp3");
        AudioPlayerScreen activity = open();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        // Before any tap there is no track info, so the menu item is disabled.
        assertFalse(menu.findItem(R.id.track_info).isEnabled());

        tap(activity, "url.mp3");
        awaitTrackInfo("url.mp3");
        // Once dialog 2 has shown, preparing the menu again enables the item, and clicking it
        // shows the dialog again.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.track_info).isEnabled());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.track_info));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
