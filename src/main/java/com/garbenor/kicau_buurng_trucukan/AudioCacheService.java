package com.garbenor.kicau_buurng_trucukan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio files into a cache of items and has the cache index
 * loaded, saved and updated by helper services. Results are reported
 * through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Static, so the loader, saver and updater services in the same process can fetch a map by its
   * filename. It is created on first registration and stays null until then.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  private static final String ACTION_DOWNLOAD =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.action.DOWNLOAD";
  private static final String ACTION_LOAD_CACHE =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SAVE_CACHE =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_DELETE =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.action.DELETE";
  private static final String ACTION_SET_ITEM =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.action.SET_ITEM";
  /**
   * Status broadcast for a cache item. The extras hold the item key
   * under {@link #EXTRA_FILE} and the status name under {@link #EXTRA_STATUS}.
   */
  static final String BROADCAST_STATUS =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.STATUS_CHANGE";
  /**
   * Key for the cache filename in the broadcast messages.
   */
  static final String EXTRA_FILENAME =
    "com.garbenor.kicau_buurng_trucukan.extra.FILENAME";
  /**
   * Key for the item status in the broadcast messages.
   */
  static final String EXTRA_STATUS =
    "com.garbenor.kicau_buurng_trucukan.extra.STATUS";
static final String BROADCAST_CANCELLED =
"com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.CANCELLED";
/**
 * Carries the key under the FROM_URI extra and the file path under TO_PATH.
 */
static final String BROADCAST_DOWNLOADED =
"com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.DOWNLOADED";
static final String BROADCAST_DELETED =
"com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.DELETED";
/**
 * Carries the loaded cache's name under EXTRA_FILENAME.
 */
static final String BROADCAST_LOADED =
"com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.LOADED";
/**
 * Carries the item key under EXTRA_FILE, which is empty for errors affecting the whole cache, and
 * may carry EXTRA_ERROR_MESSAGE.
 */
static final String BROADCAST_ERROR =
"com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.ERROR";
static final String BROADCAST_SAVED =
"com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.SAVED";
  static final String BROADCAST_DOWNLOADING =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.DOWNLOADING";
  /**
   * Default cache size in number of items.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
static final String EXTRA_ERROR_MESSAGE =
"com.garbenor.kicau_buurng_trucukan.extra.ERROR_MESSAGE";
static final String EXTRA_FILE =
"com.garbenor.kicau_buurng_trucukan.extra.FILE";
  /*
   * Filenames of caches that are being loaded or saved.
   */
  private String loadingFileName;
  private String savingFileName;
  static final String BROADCAST_ALREADY_IN_CACHE =
    "com.garbenor.kicau_buurng_trucukan.AudioCache.broadcast.ALREADY_IN_CACHE";
  /**
   * The filename of the current cache.
   */
  private String currentFileName = "";
  /**
   * The filename of a cache to load once the running save has finished.
   */
  private String pendingFileName = "";
  /*
   * Listener that records that changes have been made since the last
   * save to disk, and broadcasts the new status.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
      // hasChangedSinceSave compares this with lastSaveTime. For example, a change at 1000 ms
      // before a save started at 1500 ms means nothing to save; a change at 1600 ms does.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILE, key);
      localBroadcastManager.sendBroadcast(intent);
      // Local listeners are told first; the external listener is optional and may be null.
      if (externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }
    }
  };
  /*
   * Listener provided to the cache, to handle when an existing cached file is deleted.
   */
  private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
    @Override
    public void onFileDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * The current cache.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
  /*
   * Listener for changes to status.
   */
  private StatusListener externalListener;
  /**
   * URLs handed to the downloader and not yet finished. The set is null when empty and created on
   * the first add.
   */
  private Set<String> pendingUrls;
  /*
   * The number of items downloading before the service is demoted to
   * background status.
   */
  private int foregroundCount;
  /*
   * The notification manager.
   */
  private NotificationManager notificationManager;
  /*
   * The notification builder.
   */
  private NotificationCompat.Builder notificationBuilder;
  /*
   * The receiver for events from file downloaders.
   */
  private FileDownloaderReceiver downloaderReceiver;
  /*
   * The receiver for events from audio cache saver runners.
   */
  private AudioCacheSaverReceiver saverReceiver;
  /*
   * The receiver for events from audio cache loader runners.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Set in onCreate. Every broadcast helper uses it, so none may run before the service is
   * created.
   */
  LocalBroadcastManager localBroadcastManager;
  /*
   * Receiver for events from the cache updater.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * lastSaveTime is set only when the saver confirms the current save, to the time that save
   * started (saveStartTime), so a change made while it runs is saved again. The values are
   * milliseconds since the epoch, and zero means none yet.
   */
  private long lastSaveTime = 0l;
  private long saveStartTime = 0l;
  private long lastChangeTime = 0l;
  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }
  /**
   * Starts the service in the foreground, raising the priority for
   * execution. This method increases the foreground count so that on
   * completion one foreground cause may be removed.
   *
   * @param notification The notification to use.
   */
  private void startForegroundNotification(
    Notification notification) {
    // Each call adds one cause. A finished, cancelled or failed download removes one, and the
    // service leaves the foreground only when the count reaches zero.
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }
  /**
   * Adds the cache to a registry.
   *
   * @param filename The full file name (name with extension) of the
   *                 cache to store, the registry key. Null or an empty
   *                 string is ignored.
   * @param cache    The cache to store, or null to remove the entry.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    // A null or empty name is ignored. A null cache removes the entry for that name.
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(filename, cache);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }
  /**
   * Retrieves a registered cache.
   *
   * @param filename The full file name (name with extension) of the
   *                 cache to retrieve, the registry key.
   * @return The cache registered with the filename. If a cache was not
   * found in the registry, returns null.
   */
  public static AudioCacheMap getCache(String filename) {
    return filename != null && filename.length() > 0 && cacheRegistry != null ?
      cacheRegistry.get(filename) : null;
  }
  /**
   * Remembers that the cache file was not found, so that it is not
   * merged again.
   *
   * @param context  The context to use to obtain a shared preferences object.
   * @param filename The filename to store in the preferences.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      // The preferences file is named after this class, and the flag key is "notfound_" plus the
      // name. For "old.cache" the key is "notfound_old.cache". Flags are kept until the app's data
      // is cleared.
      SharedPreferences preferences = context.getSharedPreferences(
        AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  /**
   * Starts saving the cache with the filename provided.
   *
   * @param filename The name of the cache to store.
   * @param cache    The current cache to store.
   */
  private void startSaving(String filename, AudioCacheMap cache) {
    // Ignores a null or empty name and a null cache. It also ignores a second save of the file
    // already being saved, so savingFileName must be cleared when that save ends.
    if (filename != null && filename.length() > 0
      && cache != null && !filename.equals(savingFileName)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      // The saver gets only the filename, so the map must be in the registry under that name
      // before the saver starts.
      registerCache(filename, cache);
      saverIntent.putExtra(EXTRA_FILENAME, filename);
      savingFileName = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }
  /**
   * Makes the registered cache with the given name the current cache. If
   * none is registered, an empty cache is created and registered, and
   * loading it from file is started.
   *
   * @param filename      The name of the cache file to use.
   * @param mergeOldCache True to merge the current cache into the registered one.
   */
  private void switchCache(String filename, boolean mergeOldCache) {
    // A registered map is reused as it is. Otherwise a new map, holding the current items when
    // they are merged, becomes current at once and is filled by the loader, so callers never see a
    // null current cache.
    AudioCacheMap cache = getCache(filename);
    if (cache == null) {
      AudioCacheMap oldCache = currentCache;
      currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
      if (mergeOldCache && oldCache != null) {
        currentCache.mergeFrom(oldCache);
      }
      currentCache.statusListener = statusListener;
      registerCache(filename, currentCache);
      startLoading(filename);
    } else {
      cache.cacheListener = cacheListener;
      cache.statusListener = statusListener;
      // Merge the current cache into the registered one.
      if (mergeOldCache && currentCache != null) {
        // If the registered map is the same object as the current one, merging it into itself is
        // skipped.
        if (cache != currentCache) {
          cache.mergeFrom(currentCache);
        }
      }
      currentCache = cache;
    }
    // Set in both branches, so a later LOADED broadcast for this name is recognised as the current
    // cache.
    currentFileName = filename;
  }
  /**
   * Saves the cache if it has changed.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaving(currentFileName, currentCache);
    }
  }
  /**
   * Sends a broadcast that the file is already in cache.
   *
   * @param key  The map key for the file, its unique identifier.
   * @param path The path where the file is located.
   */
  private void broadcastAlreadyInCache(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so one receiver can
    // handle both.
    intent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI", key);
    intent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }
  /**
   * Returns a notification builder suitable for download notifications.
   *
   * @return The notification builder.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }
  /**
   * Stores the current cache under the filename provided.
   *
   * @param filename The name of the cache to store.
   */
  private void saveCache(String filename) {
    startSaving(filename, currentCache);
  }
  /**
   * Adds a URL to the set of pending URLs, creating a set if required.
   *
   * @param url The URL to add to the set of pending URLs.
   */
  private void addPendingUrl(String url) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(url);
  }
  /**
   * Starts loading the cache filename unless it is already being loaded.
   *
   * @param filename The name of the cache to load.
   */
  final void startLoading(String filename) {
    // loadingFileName stops a second loader for the same file from starting while one runs. A
    // pending load for this name is satisfied by this start.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra(EXTRA_FILENAME, filename);
      loadingFileName = filename;
      startService(loaderIntent);
      if (filename.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }
  public final void setProgress(String key, int progressBytes) {
    if (currentCache != null) {
      currentCache.setProgress(key, progressBytes);
    }
  }
  public final void setProgress(String key, int progressBytes, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setProgress(key, progressBytes, status);
    }
  }
  public final void setStatus(String key, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }
  /**
   * Broadcasts that a file has been downloaded into the cache.
   *
   * @param fromUri The key of the downloaded file.
   * @param toPath  The path where the file is stored.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI", fromUri);
    intent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  public final void setCached(String key, boolean cached) {
    if (currentCache != null) {
      currentCache.setCached(key, cached);
    }
  }
  /**
   * Starts downloading a file given its URL.
   *
   * @param fromUri        The source URI.
   * @param overwrite      True to download even if the file is already cached.
   * @param autoplay       True to start the file playback after it has loaded. If autoplayIntent is not null,
   *                       it will be sent.
   * @param autoplayIntent The intent to send for playback, or null.
   * @return True if the file is queued or already cached, false otherwise.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A URL still in pendingUrls returns here, before the count rises. A repeated request
    // therefore neither starts a second downloader nor adds a foreground cause that no broadcast
    // would remove.
    if (isQueued(fromUri)) {
      // Already queued.
      return true;
    }
    // The builder is shared. Fields set for one download, such as progress, stay in it until
    // overwritten, so only the text is reset here.
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      // A cache hit counts only while its file still exists on disk. If the entry says cached but
      // the file is gone, the code falls through and downloads it again.
      if (!overwrite && currentCache.isCached(fromUri)) {
        // If already in cache, broadcast for immediate playback.
        String existingPath = currentCache.getPath(fromUri);
        File savedFile = new File(existingPath);
        if (savedFile.exists()) {
          currentCache.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, existingPath);
          return true;
        }
      }
      // Download if network is available.
      if (NetworkUtils.isNetworkAvailable()) {
        // The foreground starts only for a download that a downloader's broadcast will end, and
        // before that downloader is started below.
        startForegroundNotification(notification);
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Create the cache directory, including any missing parent directories.
        File cacheDirectory = new File(currentCache.getDirectory());
        cacheDirectory.mkdirs();
        // Create the file path where the downloaded data will be saved.
        String savePath = currentCache.createPath(fromUri);
        currentCache.setPath(fromUri, savePath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY", autoplay);
        // Records which cache the download belongs to. If the user switches caches meanwhile, the
        // receiver can send the result to the updater for that cache file.
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.garbenor.kicau_buurng_trucukan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        // Added only after the service is started. isQueued then holds this URL until a
        // DOWNLOADED, CANCELLED or ERROR broadcast, or the updater's reply, removes it.
        addPendingUrl(fromUri);
        return true;
      }
    }
    return false;
  }
  /**
   * Gets the download directory for files.
   *
   * @return A valid path, or the empty string.
   */
  public final String getCacheDirectory() {
    return currentCache != null ? currentCache.getDirectory() : "";
  }
  /**
   * Broadcast that the cached file has been deleted from disk.
   *
   * @param key  The unique identifier for the file, in the cache, that disappeared.
   * @param path The path where the file is located.
   */
  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI", key);
    intent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Broadcasts an error message.
   * Called when an error is encountered that affects the cache as a whole,
   * and not any one particular item. An empty string is used for the broadcast data.
   */
  final void broadcastError() {
    Intent startIntent = new Intent();
    startIntent.setAction(BROADCAST_ERROR);
    startIntent.addCategory(Intent.CATEGORY_DEFAULT);
    startIntent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(startIntent);
  }
  /**
   * Adds items from the cache to the current cache. Does this in the
   * background, and deletes the cache file when done. Caches marked as
   * not found are skipped.
   *
   * @param filename The name of the cache file to load. An empty string will be ignored.
   */
  public final void mergeAndDeleteCache(String filename) {
    // A null filename is not accepted, and an empty one does nothing.
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + filename, false);
        }
      }
      // Names marked not found are skipped, so a file deleted after an earlier merge is not loaded
      // again. The current cache is never merged into itself.
      if (!notFound && !filename.equals(currentFileName)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The loader echoes this flag in its broadcasts. The loader receiver then merges and
        // deletes instead of treating the result as a normal load.
        loadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
      }
    }
  }
  /**
   * Broadcasts an error message.
   * Called when an error is encountered that affects only a single item,
   * and can be used to identify that item. An empty string is allowed.
   *
   * @param file    The filename for the file (the unique map key).
   * @param message The error message to send.
   */
  final void broadcastErrorMessage(String file, String message) {
    Intent startIntent = new Intent();
    startIntent.setAction(BROADCAST_ERROR);
    startIntent.addCategory(Intent.CATEGORY_DEFAULT);
    startIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    startIntent.putExtra(EXTRA_FILE, file);
    localBroadcastManager.sendBroadcast(startIntent);
  }
  /**
   * Selects a different cache to use.
   * If the cache file has not been loaded, starts loading it.
   *
   * @param filename The fullname of the cache to use.
   */
  public final void selectCache(String filename) {
    // A null filename is not accepted; an empty one is ignored.
    if (filename.length() > 0) {
      if (currentCache != null) {
        if (filename.equals(currentFileName)) {
          // This cache is already loaded.
          return;
        }
        // The old cache is registered and saved under its own name before the switch, so its items
        // remain on disk.
        if (currentFileName != null && currentFileName.length() > 0) {
          // Save the old cache.
          registerCache(currentFileName, currentCache);
          saveCache(currentFileName);
          // Load the new cache.
          switchCache(filename, false);
        } else {
          // Load the new cache and merge it with the current cache.
          switchCache(filename, true);
        }
      } else {
        switchCache(filename, false);
      }
    }
  }
  /**
   * Returns whether the download is queued.
   *
   * @param fromUri The URL to download
   * @return True if the download has been queued, false if not.
   */
  final boolean isQueued(String fromUri) {
    return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
  }
  /**
   * Requests a download.
   * If the download is already queued, ignores the request.
   *
   * @param fromUri The URL to download.
   * @return True if the download has been requested, false otherwise.
   */
  public final boolean requestDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }
  /**
   * Cancels a download if it was added. If it was not added, this operation does nothing.
   *
   * @param fromUri The URL to download.
   */
  public final void cancelDownload(String fromUri) {
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.Status status = currentCache.getStatus(fromUri);
      // Only queued or running downloads are cancelled.
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent downloadIntent = new Intent("com.garbenor.kicau_buurng_trucukan.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI", fromUri);
        long timestamp = System.currentTimeMillis();
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TIMESTAMP", timestamp);
        downloadIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(downloadIntent);
      }
    }
  }
  public final boolean deleteCache(String fromUri) {
    if (currentCache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        // Returns false without network, even for a cached file. Otherwise it returns true for any
        // cached item, including one whose path is empty.
        if (NetworkUtils.isNetworkAvailable()) {
          if (currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
              File existingFile = new File(path);
              // Deletion runs through FileDeleteTask. The item is marked uncached only when the
              // callback reports success.
              if (existingFile.exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public void onDeleteFinished(boolean success) {
                    if (success) {
                      currentCache.setCached(fromUri, false);
                      currentCache.setStatus(fromUri, CacheItem.Status.READY);
                      broadcastDeleted(fromUri, path);
                    } else {
                      broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });
                fileDeleteTask.execute(path);
              } else {
                // If the file is already gone, the entry is reset at once and no DELETED broadcast
                // is sent.
                currentCache.setCached(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }
  public final CacheItem getCacheItem(String fromUri) {
    // Never returns null when there is no cache; an empty item is returned instead.
    return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
  }
  /**
   * Tests if the cache already contains an item with a given key.
   * Note that this is NOT the same as determining whether the underlying file
   * is downloaded, that requires information within the cache item.
   *
   * @param key The key to identify the item of interest within the cache.
   * @return True if the item is present in the cache, false if not.
   */
  public final boolean containsItem(String key) {
    return currentCache != null && currentCache.contains(key);
  }
  public final boolean isFileCached(String fromUri) {
    return currentCache != null && currentCache.isCached(fromUri);
  }
  /**
   * Gets the path to a downloaded file.
   *
   * @return The path where the downloaded file is located, or an
   * empty string if there is no cache.
   */
  public final String getCachedPath(String fromUri) {
    return currentCache != null ? currentCache.getPath(fromUri) : "";
  }
  public final String getCachedFileName(String fromUri) {
    return currentCache != null ? currentCache.getFileName(fromUri) : "";
  }
  /**
   * Broadcasts that a cache file has been loaded.
   *
   * @param filename The name of the loaded cache.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Broadcasts that loading or saving a cache file was cancelled.
   *
   * @param filename The name of the cache.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding hands out this service instance itself, so callers use the AudioCacheApi methods
    // directly instead of sending intents.
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Returning true makes the system call onRebind when a client binds again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // Always allow the service to be re-bound.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    // Channels exist only on Android 8.0 and later. The channel id must match the one passed to
    // the notification builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
      this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
    }
    // Status changes reach broadcasts only once this listener is attached. Caches made in
    // switchCache get it there too.
    this.currentCache.statusListener = statusListener;
    // Connect to the downloader.
    if (this.downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    // Connect to the saver.
    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garbenor.kicau_buurng_trucukan.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Do not presume there is a cache to save.
        savingFileName = "";
      }
    }
    // Connect to the loader.
    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // Do not presume there is a cache to load.
        loadingFileName = "";
      }
    }
    // Connect to the updater.
    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  @Override
  public void onDestroy() {
    // Disconnect from the downloader.
    if (this.downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    // Disconnect from the saver.
    if (this.saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    // Disconnect from the loader.
    if (this.loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    // Disconnect from the updater.
    if (this.updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The save starts while the listeners are still attached. The map stays in the static registry
    // after currentCache is cleared below.
    saveIfChanged();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.cacheListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.garbenor.kicau_buurng_trucukan.AudioCache.action.START")) {
      return START_NOT_STICKY;
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String cacheName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty or missing name falls back to the current cache. If both are empty, startSaving
      // ignores the request.
      if ((cacheName == null || cacheName.length() == 0)
        && currentFileName != null && currentFileName.length() > 0) {
        cacheName = currentFileName;
      }
      // Without ONLY_IF_CHANGED every request saves. With it, a save happens only after a change
      // newer than the last confirmed save.
      if (!intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.ONLY_IF_CHANGED", false)
        || hasChangedSinceSave()) {
        saveCache(cacheName);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String cacheName = intent.getStringExtra(EXTRA_FILENAME);
      if ((cacheName == null || cacheName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        cacheName = currentFileName;
      }
      startLoading(cacheName);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // No action.
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String url = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY_INTENT");
      download(url, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
      deleteCache(key);
    }
    return START_NOT_STICKY;
  }
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Take any AudioCache information from the intent to match with the loaded cache, if there is one.
      String streamFileName = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.AUDIO_CACHE_FILENAME");
      // True when the download was started for the cache now selected. Otherwise the event still
      // applies when the current cache has the key.
      boolean useCurrentCache = streamFileName != null && streamFileName.equals(currentFileName);
      if ("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
        // DOWNLOADING also adds the key to the pending set. A download started elsewhere is then
        // still tracked until it finishes.
        if (key != null && key.length() > 0 && (useCurrentCache || currentCache.contains(key))) {
          String path = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH");
          currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
          addPendingUrl(key);
          // Inform listeners that the download has started.
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction(BROADCAST_DOWNLOADING);
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI", key);
          downloadingIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (useCurrentCache || currentCache.contains(key)) {
            String path = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH");
            currentCache.setCached(key, true);
            currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Nothing to do but continue.
                }
              }
            }
            // Read before the key is removed below. Otherwise isQueued would already return false.
            boolean adjustForeground = useCurrentCache || isQueued(key);
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              // Clean up the set, to avoid storing an unnecessarily large structure in memory.
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            // Inform listeners that the download has completed.
            broadcastDownloaded(key, path);
            if (adjustForeground) {
              foregroundCount--;
              // Clamped at zero, because downloads started before a switch or by other callers can
              // finish more often than this instance counted.
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download for another cache is recorded by the updater in that cache's file. It
          // copies all extras so autoplay settings survive.
          if (!useCurrentCache) {
            // Have the updater record the download in the cache file it belongs to.
            String filename = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH");
            if (streamFileName != null && !streamFileName.isEmpty() && key != null && !key.isEmpty() && filename != null && !filename.isEmpty()) {
              Intent updaterIntent = new Intent("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.AUDIO_CACHE_FILENAME", streamFileName);
              updaterIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.KEY", key);
              updaterIntent.putExtra("com.garbenor.kicau_buurng_trucukan.extra.PATH", filename);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
        return;
      }
      if ("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
        if (key != null && key.length() > 0 && (useCurrentCache || currentCache.contains(key))) {
          long progressBytes = intent.getLongExtra("com.garbenor.kicau_buurng_trucukan.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.garbenor.kicau_buurng_trucukan.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.TO_PATH");
          String filename = "";
          if (path != null) {
            filename = path;
            // Keeps the part after the last slash, checking '/' first and then '\\'. For example,
            // "/data/music/song.mp3" becomes "song.mp3". A path with neither is shown whole.
            int slashChar = filename.lastIndexOf('/');
            if (slashChar < 0) {
              slashChar = filename.lastIndexOf('\\');
            }
            if (slashChar >= 0) {
              filename = filename.substring(slashChar + 1);
            }
          }
          // notify reuses the foreground notification's id, so the progress replaces the existing
          // entry instead of adding one.
          Notification notification = getNotificationBuilder()
            .setContentText(filename)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();
          // The same ID as the foreground notification, so that it shows the progress.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }
      if ("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
        if (key != null && key.length() > 0 && (useCurrentCache || currentCache.contains(key))) {
          currentCache.setStatus(key, CacheItem.Status.CANCELLED);
          // Reduce the number of foreground downloads and remove the pending request.
          if (useCurrentCache || isQueued(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              // Clean up the set, to avoid storing an unnecessarily large structure in memory.
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }
      if ("com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (useCurrentCache || currentCache.contains(key)) {
            // The item is marked ERROR before any broadcast, so receivers reading the item see the
            // new status.
            currentCache.setStatus(key, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra(EXTRA_FILE, key);
              errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            // Reduce the number of foreground downloads and remove the pending request.
            if (useCurrentCache || isQueued(key)) {
              if (pendingUrls != null) {
                pendingUrls.remove(key);
                // Clean up the set, to avoid storing an unnecessarily large structure in memory.
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garbenor.kicau_buurng_trucukan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Only the save this instance started is acknowledged. Broadcasts naming another file
        // leave the change tracking alone.
        if (savedFilename != null && savedFilename.equals(savingFileName)) {
          // Save the start of the save to reset the tracking of changes made before it.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, savedFilename);
          localBroadcastManager.sendBroadcast(savedIntent);
          // Cleared on success, cancel and error alike. Any of them ends the save, so the same
          // file can be saved again.
          savingFileName = "";
          // A load waiting on this save starts only now, so the loader reads the file after the
          // saver has written it.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoading(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);
        if (cancelledFilename != null && cancelledFilename.equals(savingFileName)) {
          // Cancellation does not modify the last save or change times.
          broadcastCancelled(cancelledFilename);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoading(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String errorFilename = intent.getStringExtra(EXTRA_FILENAME);
        if (errorFilename != null && errorFilename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoading(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
        if (loadedFilename != null && loadedFilename.length() > 0) {
          boolean assignedExisting = false;
          // A merge load never replaces the selected cache's name. The current items are merged
          // into the loaded map, which then becomes current.
          if (intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.MERGE_AND_DELETE", false)) {
            // Merge the current cache into the loaded one, make it current, and delete its file.
            String oldCacheName = loadedFilename;
            if (oldCacheName != null && oldCacheName.length() > 0 && !oldCacheName.equals(currentFileName)) {
              AudioCacheMap cache = getCache(oldCacheName);
              if (cache != null) {
                if (cache != null) {
                  cache.cacheListener = cacheListener;
                  cache.statusListener = statusListener;
                  if (cache != currentCache) {
                    if (currentCache != null) {
                      cache.mergeFrom(currentCache);
                    }
                  }
                  currentCache = cache;
                  registerCache(currentFileName, currentCache);
                }
                // Delete the old cache's file.
                File oldCacheFile = getFileStreamPath(oldCacheName);
                String path = oldCacheFile.getAbsolutePath();
                if (oldCacheFile.exists()) {
                  FileDeleteTask fileDeleteTask = new FileDeleteTask(new ServiceDeleteCallback(AudioCacheService.this, path));
                  fileDeleteTask.execute(path);
                }
                // Remember that the file is not present on disk.
                markNotFound(AudioCacheService.this, oldCacheName);
                // Remove the old cache from the loaded caches.
                if (oldCacheName != null && oldCacheName.length() > 0) {
                  if (cacheRegistry != null) {
                    cacheRegistry.remove(oldCacheName);
                  }
                }
                assignedExisting = true;
              }
            }
            // Nothing is broadcast when the registry had no map under that name.
            if (assignedExisting) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(loadedFilename);
            }
          } else if (loadedFilename.equals(currentFileName)) {
            // Only a load of the current cache is applied; the current items are merged into it.
            switchCache(loadedFilename, true);
            if (loadedFilename.equals(pendingFileName)) {
              pendingFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(loadedFilename);
            // Cleared only after the switch, so a repeated load request arriving meanwhile is
            // still blocked.
            loadingFileName = "";
          }
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);
        if (cancelledFilename != null && cancelledFilename.equals(loadingFileName)) {
          broadcastCancelled(cancelledFilename);
          loadingFileName = "";
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String notFoundFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A merge source that is missing is only recorded, since no caller waits on it. A missing
        // current cache reports an error.
        if (intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, notFoundFilename);
        } else if (notFoundFilename != null && notFoundFilename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String loaderErrorFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Errors while loading a merge source are ignored, and loadingFileName is kept.
        if (!intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.MERGE_AND_DELETE", false)) {
          if (loaderErrorFilename != null && loaderErrorFilename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }
  /**
   * Receiver to handle broadcasts from the updater.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.PATH");
          // For downloads recorded by the updater, autoplay happens here, after the other cache
          // file has been saved.
          if (intent.getBooleanExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY", false)) {
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garbenor.kicau_buurng_trucukan.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          // The count drops only for URLs this instance queued or saw start. Other downloads only
          // get the DOWNLOADED broadcast.
          if (isQueued(key)) {
            // Reduce the number of foreground downloads and remove the pending request.
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              // Clean up the set, to avoid storing an unnecessarily large structure in memory.
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(key, path);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.KEY");
        if (key != null && key.length() > 0) {
          // A cancelled update still ends the download, so the pending entry and its foreground
          // cause are removed.
          if (isQueued(key)) { // Reduce the number of foreground downloads and remove the pending request.
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              // Clean up the set, to avoid storing an unnecessarily large structure in memory.
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.KEY");
        if (key != null && key.length() > 0) {
          // A failed update also ends the download. No error is broadcast here, only the counters
          // are cleaned up.
          if (isQueued(key)) {// Reduce the number of foreground downloads and remove the pending request.
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              // Clean up the set, to avoid storing an unnecessarily large structure in memory.
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
