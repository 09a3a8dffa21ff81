/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time and reporting each outcome through local broadcasts. Every step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and its helpers without a running instance. A loaded or expanded playlist is kept in
 * a static field that expansion and saving later read. Expansion adds tracks from four
 * string-array resources to that playlist and can then save the result. Cancel intents take effect
 * in onStartCommand on the main thread, which flags and cancels the running file or expander and
 * stops the service.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588368169_82e0ede829_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long. createLoadIntent puts 0, which turns off the staleness check, while an
     * intent without this extra falls back to 86400000 (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three resource ids are read with a default of 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the status as its enum name string, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when the filename extra is not the empty string. A null filename passes that
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String BROADCAST_ERROR = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance. Here it is written only on the worker
     * thread, just before the loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the private SharedPreferences file that holds the persisted status.
     */
    private static final String PREFS_NAME = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Mirrors the last setStatus call for this instance. broadcastError and
     * broadcastPlaylistNotLoaded copy it into their status extra, so setStatus must run before
     * those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this file and the
     * expander as cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never reset here, so it also affects later intents that this
     * instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getPrefsName() {

        // Unlike the file that readStatus and storeStatus open, the returned name ends with an
        // extra dot.
        return PREFS_NAME + ".";
    }

    /**
     * Creates a new instance.
     */
    public Audioplayer_1588368169_82e0ede829_PlaylistManager() {

        // IntentService gives this name to the worker thread that runs onHandleIntent.
        super("Audioplayer_1588368169_82e0ede829_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * holding a context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper aContext) {

        final PlaylistStatus status = Audioplayer_1588368169_82e0ede829_PlaylistManager.readStatus(aContext);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper aContext) {

        return Audioplayer_1588368169_82e0ede829_PlaylistManager.readStatus(aContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper aContext) {

        final PlaylistStatus status = Audioplayer_1588368169_82e0ede829_PlaylistManager.readStatus(aContext);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper aContext) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {

            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist aPlaylist) {

        Audioplayer_1588368169_82e0ede829_PlaylistManager.currentPlaylist = aPlaylist;
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 means loadPlaylist reads the file
     * however old it is.
     */
    static Intent createLoadIntent(final Context aContext, final String aFileName) {

        final Intent result = new Intent(Audioplayer_1588368169_82e0ede829_PlaylistManager.ACTION_LOAD, null, aContext, Audioplayer_1588368169_82e0ede829_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, aFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needed before any intent is handled, because every broadcast helper sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Only a file being loaded is marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {

            if (playlistFile != null) {

                if (playlistFile.isRunning() || playlistFile.isPending())
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, because expansion has no result to keep
        // once the service is gone.
        if (playlistExpander != null) {

            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent aIntent) {

        // Intents arrive here one at a time on the worker thread. A null intent is ignored.
        if (aIntent != null) {

            final String action = aIntent.getAction();

            if (ACTION_LOAD.equals(action)) {

                final String fileName;
                final long maxAgeMillisecs;
                final Playlist playlist;

                // Set before the filename is checked, so isLoadingOrExpanding is already true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                fileName = aIntent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends with ERROR_LOADING and the disk is never touched.
                if (fileName != null && !"".equals(fileName)) {

                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Checked after the load because a cancel can arrive from the main thread
                    // while it runs. A cancelled expander left over from an earlier expand in this
                    // instance also counts. CANCELLED_LOADING overwrites any FRESH status that
                    // loadPlaylist recorded.
                    if (cancelled
                            || playlistFile != null && playlistFile.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {

                        // This broadcast also stores the playlist as the current one.
                        broadcastPlaylistLoaded(playlist, fileName);
                    }
                    else {

                        // Covers stale, not found, I/O error and a cancelled or failed file. The status
                        // extra tells these cases apart.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // The pre-expansion playlist; AudioService and listeners receive the expanded one.
                Playlist playlist = Audioplayer_1588368169_82e0ede829_PlaylistManager.getCurrentPlaylist();

                // Set first, so any later failure or cancel path replaces EXPANDING with its own
                // status.
                setStatus(PlaylistStatus.EXPANDING);

                if (playlist != null) {

                    final String folder = playlist.folder;
                    final String source = playlist.source;
                    final String playlistId = playlist.id;
                    final int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = aIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both a filename that is not empty and the flag
                    // set to true.
                    final boolean saveAfterExpanding = !"".equals(fileName) ? aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel intent handled before this one stops the expansion before any
                    // resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        playlist = null;
                    }
                    else if (playlist == null) {

                        playlist = null;
                    }
                    else {

                        final Resources resources = this.getResources();

                        if (resources != null) {

                            // A new expander is created for each expand intent and kept in the
                            // field, so onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {

                                // Four parallel arrays are read from the resource ids carried by
                                // the intent.
                                final String[] audioFiles = resources.getStringArray(filesResId);
                                final String[] audioTitles = resources.getStringArray(titlesResId);
                                final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These settings are copied from the playlist before expansion, so
                                // the expanded playlist keeps its folder, source, mode and
                                // options.
                                playlistExpander.folder = folder;
                                playlistExpander.source = source;
                                playlistExpander.mode = playlist.mode;
                                playlistExpander.options = playlist.options;
                                // The built playlist replaces the local reference. The one before
                                // expansion is still the static current playlist until the
                                // expanded broadcast.
                                playlist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
                            }
                            else {

                                playlist = null;
                            }
                        }
                        else {

                            playlist = null;
                        }
                    }

                    // Checked after build because onStartCommand may call cancel() from the main
                    // thread while build runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        // The id comes from the playlist before expansion, so listeners can match
                        // the error to the request.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {

                        // The status is stored first, then AudioService receives the playlist, and
                        // only after that are listeners notified.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {

                            // Saving replaces EXPANDED with SAVING and then with SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {

                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                final String fileName;

                // savePlaylist sets this again. With no current playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                fileName = aIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1588368169_82e0ede829_PlaylistManager.getCurrentPlaylist(), fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // Nothing to do!
            }
        }
    }

    @Override
    public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {

        // Runs on the main thread before the intent is queued, so a cancel reaches a running load
        // or expansion at once instead of waiting behind it.
        if (aIntent != null && ACTION_CANCEL.equals(aIntent.getAction())) {

            cancelled = true;

            if (playlistFile != null) {

                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (playlistExpander != null) {

                playlistExpander.cancel();
            }

            // stopSelf() without a start id stops the service even while intents are queued, and
            // onDestroy then cancels any expander that is still running.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

    /**
     * Returns null for stale, missing, unreadable, cancelled or failed files, and the status records
     * which case occurred. For example, with a max age of 86400000, a file modified 25 hours
     * earlier has an age of 90000000, so it is STALE and is not read.
     */
    private Playlist loadPlaylist(String aFileName, long maxAgeMillisecs) {

        Playlist result = null;

        // Kept in the field so that a cancel on the main thread can mark this file while it loads.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {

                // Taken before the load, so time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, aFileName);

                // A cancelled or failed file returns null without a new status, so the status
                // stays LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {

                    final long age = now - playlistFile.lastModified;

                    // With a max age > 0, a playlist older than that is stale and isn't read.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

                        // A negative age also counts as stale. For example, a file dated 5000 ms
                        // after now has an age of -5000.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent decides
                        // whether to report it as loaded or cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException e) {

                // This must come before the IOException handler, because FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist aPlaylist, final String aFileName) {

        // A missing playlist, a null filename or an empty filename fails before any file is
        // created. The error broadcast leaves out a null filename.
        if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
        }
        else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, and the SAVING status set just above keeps onDestroy from
            // cancelling this file.
            playlistFile = new Playlist.PlaylistFile(aPlaylist);

            if (playlistFile != null) {

                try {

                    playlistFile.save(this, aFileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(aFileName);
                }
                catch (final IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(aFileName, null);
                }
            }
        }
    }

    /**
     * The field is set first and then persisted, so broadcasts and readStatus callers see the same
     * value.
     */
    private void setStatus(PlaylistStatus aStatus) {

        this.status = aStatus;

        storeStatus(PREFS_KEY_STATUS, aStatus);
    }

    private void storeStatus(final String aKey, final PlaylistStatus aValue) {

        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(aKey, aValue.name());

                // commit() writes synchronously on the worker thread, so the status is persisted
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first. The filename and id
     * are added only when they are not null.
     */
    private void broadcastError(final String aFileName, final String anId) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (aFileName != null) {

            intent.putExtra(EXTRA_FILENAME, aFileName);
        }

        if (anId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, anId);
        }

        // A local broadcast is delivered only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String aFileName) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers whether the file was stale, not found, unreadable, or
        // still LOADING after a cancelled or failed file.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, aFileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist aPlaylist, final String aFileName) {

        if (aPlaylist != null) {

            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getCurrentPlaylist get this playlist.
            setCurrentPlaylist(aPlaylist);
            intent.putExtra(EXTRA_FILENAME, aFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist aPlaylist) {

        if (aPlaylist != null) {

            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the earlier one before listeners are told.
            setCurrentPlaylist(aPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String aFileName) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only the filename. The SAVED status can be read through readStatus.
        intent.putExtra(EXTRA_FILENAME, aFileName);

        broadcastManager.sendBroadcast(intent);
    }
}
