/*
 * Background service that loads, expands and saves one playlist and answers each request with a
 * local broadcast. Requests arrive as intents with the ACTION_* names, and onHandleIntent runs
 * them in order on its worker thread. onStartCommand handles ACTION_CANCEL at once: it sets the
 * cancelled flag and marks the current file and expander cancelled, and the worker checks these
 * after loading or expanding. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. The
 * loaded or expanded playlist is kept in a static field for the whole process, and expanding and
 * saving work on that playlist, so a load or setCurrentPlaylist must come first.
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

/**
 * As an IntentService, each intent is handled on one worker thread in arrival order, and the
 * service stops itself once the queue is empty.
 */
public class AudioPlayerPlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String SERVICE_NAME = "Audioplayer_1588368169_7653f9afa4_PlaylistManager";
    // Prefix of the action and broadcast names and of the preferences file
    private static final String NAME_PREFIX = "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_7653f9afa4.PlaylistManager";
    // Extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = "com.garbenor.kicau_buurng_trucukan.PlaylistManager";

    /**
     * LOAD reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. A missing max age means one day, and
     * 0 or less turns the age check off.
     */
    public static final String ACTION_LOAD = NAME_PREFIX
            + ".action.LOAD";
    /**
     * EXPAND reads the four *_RES_ID extras, each naming a string array resource, plus
     * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING for an optional save.
     */
    public static final String ACTION_EXPAND = NAME_PREFIX
            + ".action.EXPAND";
    public static final String ACTION_SAVE = NAME_PREFIX
            + ".action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread, not in the queued handler.
     */
    public static final String ACTION_CANCEL = NAME_PREFIX
            + ".action.CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + ".extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + ".extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + ".extra.TRACK_TYPES_RES_ID";

    /**
     * PLAYLIST_LOADED carries the filename and playlist ID, EXPANDED only the ID, and SAVED only
     * the filename.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = NAME_PREFIX
            + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = NAME_PREFIX
            + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = NAME_PREFIX
            + ".broadcast.PLAYLIST_SAVED";
    /**
     * BAD_PLAYLIST and ERROR carry the status enum name in EXTRA_STATUS, so receivers can tell
     * STALE from NOT_FOUND and the other cases.
     */
    public static final String BROADCAST_BAD_PLAYLIST = NAME_PREFIX
            + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = NAME_PREFIX
            + ".broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000 ms. It is computed in int arithmetic, which still fits below
     * 2^31.
     */
    static final long DEFAULT_PLAYLIST_MAX_AGE = 24*60*60*1000;
    private static final String PREF_KEY = NAME_PREFIX;
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * volatile because onStartCommand and onDestroy read and change it on the main thread while
     * the worker thread loads or saves through it.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;

    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Mirrors the last value written to preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives this service instance and is read by other components through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A max age of 0 skips the staleness check, so any readable file loads as FRESH.
     */
    static Intent loadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioPlayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public AudioPlayerPlaylistManager() {
        super(SERVICE_NAME);
    }

    /**
     * Returns null when the file is cancelled, has an error, is stale, is missing or fails to
     * read, and the recorded status tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so a slow load does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(AudioPlayerPlaylistManager.this, filename);
                // This early return sets no status, so the caller's LOADING stays in place and is
                // what the BAD_PLAYLIST broadcast reports.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    return playlist;
                }

                long age = currentTime-playlistFile.lastModified;
                // A modification time in the future (age < 0) also counts as stale. Example: with maxAge
                // 86,400,000, a file saved 25 hours ago has age 90,000,000, so it is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.getPlaylist(AudioPlayerPlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so any component with a context can read the status that the service last committed,
     * even when the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            String currentStatusName = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(currentStatusName);
        }
        return status;
    }

    /**
     * Appends a dot to the prefix, while the status file itself is opened under PREF_KEY with no
     * dot.
     */
    public static String getPreferencesName() {
        return PREF_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new PlaylistFile and moves from SAVING to SAVED, or to ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(AudioPlayerPlaylistManager.this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFilename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    /**
     * The field is set before the preference, so the broadcasts that follow read the same status
     * that was persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
    }

    /**
     * The status name is always attached, while the filename and ID are added only when they are
     * non-null.
     */
    private void broadcastError(final String playlistFile, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status. A service stopped mid-task leaves its last status,
     * such as LOADING, in place, so they can keep returning true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus mgrStatus = readStatus(context);
        return PlaylistStatus.LOADING == mgrStatus || PlaylistStatus.EXPANDING == mgrStatus;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus mgrStatus = readStatus(context);
        return PlaylistStatus.SAVING == mgrStatus || PlaylistStatus.EXPANDING == mgrStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, which uses it
        // for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file that is still running or pending is marked cancelled, unless a save is in
        // progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        
        // The expander is cancelled whatever the current status is, unlike the file above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        final String filename;
        String saveFilename;
        final String playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over a successful load, so a playlist that loaded
                // before the cancel is not stored or broadcast.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    currentPlaylist = playlist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_BAD_PLAYLIST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final int titlesResId;
                final int descriptionsResId;
                final int filesResId;
                final int trackTypesResId;
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;

                // A missing extra reads as 0, and getStringArray rejects 0 with
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty check. In that case, if the flag is set,
                // savePlaylist receives null and records ERROR_SAVING after the expansion has
                // succeeded.
                boolean saveAfter = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expandedPlaylist = null;
                // The cancelled flag stays true for the rest of this service instance, so later
                // expand requests on it end here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.artworkUrl = playlist.artworkUrl;
                            expander.author = playlist.author;
                            expander.location = playlist.location;

                            // The four arrays are passed to addTracks in parallel, and the
                            // playlist's description, artwork, author and location are copied onto
                            // the expander first.
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // On a save, the status goes from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when there is no
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may be busy, which is why these
                // fields are volatile.
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any file or expander that is still
                // running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued, so onHandleIntent receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
