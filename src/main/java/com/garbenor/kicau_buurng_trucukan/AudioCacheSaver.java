/*
 * Foreground IntentService that saves one registered cache map per request: it finds the map by
 * filename in the cache service, writes it to the app's files directory and broadcasts the result.
 * Its static startForeground is also used by AudioCacheUpdater.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the registered map EXTRA_FILENAME to its file and broadcasts SAVED, ERROR or CANCELLED
 * with the filename. It is started with startForegroundService, so it goes foreground first.
 */
public class AudioCacheSaver extends AudioCacheFileService {
  /**
   * Apart from the download notification's id, so that ending this foreground leaves it alone.
   */
  private static final int NOTIFICATION_ID = 2;
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Puts a service that was started with startForegroundService in the foreground, on the channel
   * that AudioCacheService creates.
   */
  static void startForeground(Service service) {
    // A notification with only a small icon is enough for startForeground, and both services that
    // call this use the same id 2.
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before any request is handled, meeting the deadline that startForegroundService sets
    // for calling startForeground.
    startForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    String result = "ERROR";
    // A filename with no registered map is reported as ERROR and its file is left untouched.
    if (cache != null) {
      try {
        cache.write(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        // Reported as ERROR.
      }
    }
    broadcast(result, intent);
  }
}
