/*
 * Foreground IntentService that handles only SET_DOWNLOADED: it finds the map for the named cache
 * file, marks the key's item as downloaded at the given path, writes the map back and broadcasts
 * the result.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, when that cache is not the current
 * one: the registered map, else the file, else a new map. Broadcasts SAVED, ERROR or CANCELLED with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with
 * startForegroundService, so it goes foreground first.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
  private static final String ACTION_SET_DOWNLOADED =
    "com.garbenor.kicau_buurng_trucukan.AudioCacheUpdater.action.SET_DOWNLOADED";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.startForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Other actions and a null intent are dropped with no broadcast.
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.KEY");
    try {
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      // A registered map is updated in place, so its in-memory holders see the change; the stored
      // file is read only when no map is registered.
      if (cache == null) {
        try {
          cache = AudioCacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
          // A missing file starts an empty map at the default size, so the first download into a
          // new cache creates its file.
          cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      // Path, then cached flag, then status, so a status listener on a registered map already sees
      // the path and flag set.
      cache.setPath(key, intent.getStringExtra("com.garbenor.kicau_buurng_trucukan.extra.PATH"));
      cache.setCached(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      // A malformed existing file or a failed write reaches the catch below and is reported as
      // ERROR.
      cache.write(this, filename);
      broadcast("SAVED", intent);
    } catch (IOException e) {
      broadcast("ERROR", intent);
    }
  }
}
