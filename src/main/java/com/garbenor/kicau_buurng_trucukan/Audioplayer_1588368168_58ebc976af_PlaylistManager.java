/*
 * Runs playlist jobs on a background worker, one request at a time through onHandleIntent: loading
 * a playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so static helpers such as isLoading can report progress to callers that only hold a context.
 * Results go out as local broadcasts carrying the filename, the playlist id or the failure status.
 * The loaded or expanded playlist is kept in a static field and also handed to AudioService. A
 * CANCEL intent is acted on in onStartCommand, which marks the shared playlistFile and expander as
 * cancelled so the running job can notice.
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

public class Audioplayer_1588368168_58ebc976af_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcaster;
   /**
    * Shared with other components through getCurrentPlaylist and setCurrentPlaylist. LOAD and
    * EXPAND replace it on success, and EXPAND and SAVE read it as their source. Being static, it
    * outlives this service instance.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Last value given to setStatus. It is volatile because the worker writes it while onDestroy
    * reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Set by a CANCEL intent on the main thread and checked by the worker in the LOAD and EXPAND
    * branches.
    */
   private volatile boolean cancelled;
   /**
    * The expander and file job are volatile so the cancel calls in onStartCommand and onDestroy
    * see the object the worker assigned most recently.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistFile playlistFile;
   public Audioplayer_1588368168_58ebc976af_PlaylistManager()
   {
      super("Audioplayer_1588368168_58ebc976af_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD request. Its max age of 0 turns off the staleness test in loadPlaylist, which
    * applies only when the limit is positive.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.action.LOAD", null, context, Audioplayer_1588368168_58ebc976af_PlaylistManager.class);
      intent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The STATUS extra is whatever setStatus last stored, so callers must set the failure status
    * before calling this. Filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * Sent only after a save completes without an IOException.
    */
   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return Audioplayer_1588368168_58ebc976af_PlaylistManager.currentPlaylist;
   }

   public static String getPreferencesName()
   {
      return "com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.";
   }

   /**
    * Reads the persisted status rather than the field, so it works from any component with a
    * context even when no service instance exists. It returns UNKNOWN when nothing has been stored
    * yet. A stored string that is not an enum constant name makes valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * EXPANDING counts as busy saving, as it also does in isLoading, since an expansion may end
    * with a save.
    */
   static boolean isBusySaving(ContextWrapper wrapper)
   {
      PlaylistStatus status = Audioplayer_1588368168_58ebc976af_PlaylistManager.getStatus(wrapper);
      if(status == PlaylistStatus.SAVING) {
         return true;
      }

      if(status == PlaylistStatus.EXPANDING) {
         return true;
      }

      return false;
   }

   static boolean isExpanding(ContextWrapper wrapper)
   {
      return Audioplayer_1588368168_58ebc976af_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper wrapper)
   {
      PlaylistStatus status = Audioplayer_1588368168_58ebc976af_PlaylistManager.getStatus(wrapper);
      if(status == PlaylistStatus.LOADING) {
         return true;
      }

      if(status == PlaylistStatus.EXPANDING) {
         return true;
      }

      return false;
   }

   /**
    * Returns the playlist only when the file loads without cancellation or error and passes the
    * age test. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, or keeps the caller's
    * value when the file reports cancellation or an error. The new PlaylistFile goes into the
    * field before loading, so a CANCEL arriving meanwhile can mark it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      this.playlistFile = new Playlist.PlaylistFile();
      if(this.playlistFile != null) {
         try {
            // Taken before the load, so age is measured from when the request started. Example
            // with maxAgeMillis 86400000: a lastModified 90000000 ms before now gives age
            // 90000000, over the limit, so the result is STALE and null. A lastModified 5000 ms
            // after now gives age -5000, which is also STALE.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if(!this.playlistFile.isCancelled()) {
               if(!this.playlistFile.hasError()) {
                  long age = now - this.playlistFile.lastModified;
                  // A positive maximum age rejects playlists that are too old or dated in the future
                  if(maxAgeMillis > 0L) {
                     if(age < 0L || age > maxAgeMillis) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                     }
                  }

                  playlist = this.playlistFile.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService gets the playlist here, before onHandleIntent stores it in
                  // currentPlaylist and broadcasts PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch(FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      Audioplayer_1588368168_58ebc976af_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
    * and an error broadcast carrying the filename. Replacing playlistFile means a later CANCEL
    * marks this save file, while onDestroy leaves it alone as long as status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(playlist);
         if(this.playlistFile == null) {
            return;
         }

         try {
            this.playlistFile.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            // Returning here keeps the success path away from the shared failure code below.
            return;
         }
         catch(IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void saveStatus(String key, PlaylistStatus status)
   {
      // commit writes synchronously, so the new status is stored before the worker moves on and
      // getStatus in another component can see it.
      SharedPreferences preferences = this.getSharedPreferences("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // Every status change goes through here, so the field and the stored copy stay equal.
      this.saveStatus("STATUS", status);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here because the broadcast helpers use it from the worker, and onCreate runs
      // before any intent is handled.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A running save is not cancelled on destroy; only a pending or running load file is marked
      // cancelled.
      if(this.status != PlaylistStatus.SAVING) {
         if(this.playlistFile != null) {
            if(this.playlistFile.isPending() || this.playlistFile.isRunning()) {
               this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
         }
      }

      if(this.expander != null) {
         if(this.expander.isPending() || this.expander.isRunning()) {
            this.expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null) {
         String action = intent.getAction();
         if("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME");
            // Intents not built by createLoadIntent fall back to this limit, 86400000 ms or 24
            // hours.
            long maxAgeMillis = intent.getLongExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Checked after loading because a cancel can arrive at any point during it. A
               // cancelled expander left in the field by an earlier EXPAND also counts.
               if(this.cancelled
                     || (this.playlistFile != null && this.playlistFile.isCancelled())
                     || (this.expander != null && this.expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
                  // get the new playlist.
                  Audioplayer_1588368168_58ebc976af_PlaylistManager.currentPlaylist = playlist;
                  loadedIntent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcaster.sendBroadcast(loadedIntent);
               }
               else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                  // playlist file failed without an exception.
                  notLoadedIntent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME", filename);
                  this.broadcaster.sendBroadcast(notLoadedIntent);
               }

               return;
            }

            // Reached only when the filename is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }
         else if("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever LOAD or setCurrentPlaylist left here. Without a source
            // it fails at once, with no filename or id in the broadcast.
            Playlist source = Audioplayer_1588368168_58ebc976af_PlaylistManager.currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            boolean saveAfterExpanding = false;
            Playlist expanded = null;
            // Captured from the source so later error broadcasts still name the playlist that was
            // being expanded.
            String playlistId = source.id;
            // Each id must name a string-array resource. getStringArray throws
            // Resources.NotFoundException for an id with none, including the default 0 used when
            // an extra is missing.
            int filesResId = intent.getIntExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, so a save requested without a filename ends in
            // ERROR_SAVING inside savePlaylist.
            if(!"".equals(filename)) {
               if(intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }
            }

            if(this.cancelled) {
               // Reported here; with no expanded playlist the error branch below reports again
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, source.id);
            }
            else if(source != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  // Id and title come from the source through the constructor, and the remaining
                  // metadata is copied below, so the expander starts from the source's identity
                  // and details.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.expander.description = source.description;
                     this.expander.artworkUrl = source.artworkUrl;
                     this.expander.author = source.author;
                     this.expander.options = source.options;
                     expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Also catches a cancel that reached the expander while addTracks or build ran.
            if(this.expander != null) {
               if(this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
            }

            if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist. currentPlaylist switches to it only
               // below.
               AudioService.onPlaylistExpanded(expanded);
            }
            else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expanded != null) {
               Intent expandedIntent = new Intent();
               expandedIntent.setAction("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               Audioplayer_1588368168_58ebc976af_PlaylistManager.currentPlaylist = expanded;
               expandedIntent.putExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
               this.broadcaster.sendBroadcast(expandedIntent);
            }

            // The expanded playlist is already current and broadcast before any save, so a failed
            // save leaves it in place.
            if(!saveAfterExpanding) {
               return;
            }

            this.savePlaylist(expanded, filename);
            return;
         }
         else if("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the current playlist. If there is none, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audioplayer_1588368168_58ebc976af_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
         }
         else if("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null) {
         // Handled on the main thread instead of waiting in the worker queue, so a job that is
         // already running sees the flags right away.
         if("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistFile != null) {
               this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // The intent still goes to super.onStartCommand below, which queues it for
            // onHandleIntent, where CANCEL does nothing.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
