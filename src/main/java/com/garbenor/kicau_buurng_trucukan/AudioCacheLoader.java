/*
 * Runs on the IntentService worker thread, loading one cache file per request and handing the
 * parsed map to the cache service, then reporting the outcome by local broadcast.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files directory into a new map, registers it
 * with {@link AudioCacheService#registerCache}, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with the request's extras (the filename and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheFileService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    try {
      AudioCacheMap cache = AudioCacheMap.read(this, filename);
      // A map read after the service was stopped is not registered, and the broadcast below then
      // reports CANCELLED, since the flag overrides LOADED.
      if (!cancelled) {
        AudioCacheService.registerCache(filename, cache);
      }
      broadcast("LOADED", intent);
    } catch (FileNotFoundException e) {
      broadcast("FILE_NOT_FOUND", intent);
    } catch (IOException e) {
      broadcast("ERROR", intent);
    }
  }
}
