/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load parses a named playlist file under an age
 * limit, an expand rebuilds the shared playlist with tracks from four resource string arrays and
 * may then save it, and a save writes the shared playlist to a file. The static shared playlist
 * carries results from one request to the next and to callers of the static accessors. Each status
 * change goes to a volatile field and to private preferences, which the static status checks read.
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

public class Audioplayer_1588368168_317645e3f8_PlaylistManager extends IntentService {
  /**
   * Holds the result of the last successful load or expand, or whatever setSharedPlaylist stored;
   * expand and save requests read it, and it stays null until one of these sets it.
   */
  private static Playlist sharedPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
   * these objects while the worker thread is using them.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Mirrors the last value passed to setStatus; broadcastError reads it, so every error path must
   * call setStatus before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private static final String ACTION_LOAD = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.action.CANCEL";
  private static final java.lang.String ACTION_PLAYLIST_LOADED  = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final java.lang.String ACTION_PLAYLIST_NOT_LOADED  = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final java.lang.String ACTION_PLAYLIST_EXPANDED  = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final java.lang.String ACTION_PLAYLIST_SAVED  = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final java.lang.String ACTION_ERROR  = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager.broadcast.ERROR";
  private static final java.lang.String EXTRA_FILENAME  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME";
  private static final java.lang.String EXTRA_MAX_AGE  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final java.lang.String EXTRA_FILES_RES_ID  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.FILES_RES_ID";
  private static final java.lang.String EXTRA_TITLES_RES_ID  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.TITLES_RES_ID";
  private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final java.lang.String EXTRA_PLAYLIST_ID  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.PLAYLIST_ID";
  private static final java.lang.String EXTRA_STATUS  = "com.sample_dev.kicau_buurng_trucukan.PlaylistManager.extra.STATUS";
  private static final java.lang.String PREF_STATUS  = "STATUS";
  private static final java.lang.String PREF_TAG = "com.sample_dev.kicau_buurng_trucukan.Audioplayer_1588368168_317645e3f8.PlaylistManager";
  /**
   * Default age limit for a load intent without EXTRA_MAX_AGE: 24*60*60*1000 = 86,400,000 ms.
   */
  private static final long MAX_AGE_MILLISECS = 24*60*60*1000;  // 24 hours
  /**
   * Any limit of zero or less turns off the age check in loadPlaylist.
   */
  private static final long FORCE_LOAD_MILLISECS = 0;  // no age limit

  public Audioplayer_1588368168_317645e3f8_PlaylistManager() {
    super("Audioplayer_1588368168_317645e3f8_PlaylistManager");
  }

  // Builds an intent that loads the file specified by "filename" with no age limit.
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588368168_317645e3f8_PlaylistManager.class );
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, FORCE_LOAD_MILLISECS);
    return intent;
  }

  // Loads and parses the playlist file; returns null if it is stale, missing or unreadable.
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // Stored in the field before loading starts so a cancel arriving meanwhile can mark this file
    // CANCELLED.
    playlistFile = new Playlist.PlaylistFile();
    Playlist playlistLoaded = null;
    if (playlistFile != null) try {
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      // If the playlist file reports cancellation or an error without throwing, null is returned
      // and the status stays as the caller left it.
      if ((!playlistFile.isCancelled()) && (!playlistFile.hasError())) {
        // Process the data if parsing has succeeded
        long age = now - playlistFile.lastModified;
        // With the 24-hour limit, a file stamped 1,000 ms before now is fresh. A modification time in the
        // future gives a negative age and counts as stale.
        if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
          playlistLoaded = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told here, before onHandleIntent checks for cancellation, so it
          // receives the playlist even when the request is then reported as cancelled.
          AudioService.onPlaylistLoaded(playlistLoaded);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch(FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it has to be caught first for a
      // missing file to record NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch(IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlistLoaded;
  }

  /**
   * Returns UNKNOWN when nothing was stored; a stored name that matches no PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * Gives PREF_TAG with a trailing dot, which differs from the exact name that readStatus and
   * saveStatus open.
   */
  public static String getPreferencesName() {
    return PREF_TAG + ".";
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Saves only with a non-null playlist and a non-empty filename; any other input, or an
   * IOException from the file, ends in ERROR_SAVING and an error broadcast that carries the
   * filename when it is not null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !("".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          saved = true;
          // SAVED is stored before the broadcast so a receiver calling readStatus already sees it.
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field and the stored preference together: the field feeds broadcastError and
   * onDestroy, while the preference feeds readStatus and the static checks.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastSaved(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the calling thread, so the new status is stored before
        // the next step runs.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistID) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the kind of failure only from this status, for example CANCELLED_LOADING or
    // ERROR_EXPANDING.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(localIntent);
  }


  // Returns shared playlist
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Like isLoading and isBusy, this reads the stored status, so it reflects the last setStatus
   * call even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here as well as in isExpanding.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

  /**
   * LOADING does not count as busy; only a save or an expansion does.
   */
  static boolean isBusy(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Use LocalBroadcastManager to avoid sending broadcast outside our application
    broadcastManager = LocalBroadcastManager.getInstance(this );
  }

  // Cancel the playlist file's running load unless it is saving, and any running expander
  @Override
  public void onDestroy() {
    // A playlist file that is saving is left to run; otherwise a pending or running load gets the
    // same CANCELLED state that onStartCommand sets.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isRunning() || playlistFile.isPending()) {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread one intent at a time and chooses a branch by action; a null intent
   * or an unknown action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        Playlist playlist = null;
        // LOADING is stored before any check, so isLoading reports true for the whole request,
        // including one with an empty filename.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An intent without EXTRA_MAX_AGE gets the 86,400,000 ms limit; createLoadIntent passes 0,
        // so its load accepts a file of any age.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISECS);
        if (filename != null && !("".equals(filename))) {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation takes precedence over the result: even a fully parsed playlist is dropped
          // and reported as CANCELLED_LOADING.
          if (cancelled ||
                  ((this.playlistFile != null) &&
                           (this.playlistFile.isCancelled())) ||
                  ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else
          if (playlist != null)
          {
            if (playlist != null) {
              // Return the file name and the playlist ID to the listeners
              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // sharedPlaylist is updated before the broadcast so a receiver calling
              // getSharedPlaylist gets the playlist whose ID it was sent.
              sharedPlaylist = playlist;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
          else {  // Playlist could not be loaded
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the
            // playlist file failed without throwing.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
          }
        } else {  // we have empty filename
          // A null or empty filename skips loading; the error broadcast carries an empty filename
          // but leaves out a null one.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is stored first, so isExpanding, isLoading and isBusy all report true until a
        // final status replaces it.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        String playlistID = null;
        // Expansion works on the playlist left by the last load, expand or setSharedPlaylist; with
        // none, ERROR_EXPANDING is broadcast without a filename or ID.
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          playlistID = playlist.id;
          // Missing resource extras default to 0, which is not a valid resource ID, so
          // getStringArray below throws Resources.NotFoundException for them.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename other than empty; a null filename passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
          } else
          if (playlist != null)
          {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field before tracks are added so a cancel request can stop it
              // through cancel().
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              // Expand the playlist from resource arrays
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] descriptions = res.getStringArray(descriptionsResID);
                String[] trackTypes = res.getStringArray(trackTypesResID);
                // The expander starts from the source playlist's ID and title, and these four
                // fields copy the rest of its metadata before the resource tracks are added.
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;
                playlistExpander.author = playlist.author;
                playlistExpander.artworkUrl = playlist.artworkUrl;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build so a cancel that arrived during expansion discards the result even
          // if build returned a playlist.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) // if cancelled later
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else
          if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service gets the expanded playlist before listeners are told and
                // before any save.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                  // Return the new playlist ID to the listeners
                  Intent localIntent = new Intent();
                  localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  sharedPlaylist = expandedPlaylist;
                  localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(localIntent);
                }
                // The save runs inside the same request after the expanded broadcast, so the
                // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
                }
          } else { // Expansion error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else { // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever sharedPlaylist holds when this request is reached; a null playlist or a
        // null or empty filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each start request arrives, so a cancel takes effect while the
   * worker thread is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel requests are handled here, before they reach the worker queue
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Read by the worker thread between steps; the playlist file and expander are also flagged
      // directly so work already running can stop.
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      this.stopSelf();  // Stop this service if running
    }
    // The cancel intent is still passed on, which queues it for onHandleIntent, where the CANCEL
    // branch does nothing.
    return(super.onStartCommand(intent, flags, startId));
  }

}
