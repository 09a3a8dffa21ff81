/*
 * Base of the one-request-at-a-time services for cache files. The name each subclass passes fixes
 * the action prefix of every local broadcast it sends, and onDestroy raises the shared cancelled
 * flag so that a request still running reports CANCELLED.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the loader, saver and updater of cache files share: each handles one request at a time,
 * reports as ...NAME.broadcast.RESULT with the request's extras, and reports CANCELLED when it is
 * stopped while it works.
 */
abstract class AudioCacheFileService extends IntentService {
  private final String broadcastPrefix;
  /**
   * Set when the service is stopped, perhaps while it works.
   */
  volatile boolean cancelled;

  AudioCacheFileService(String name) {
    super(name);
    broadcastPrefix = "com.garbenor.kicau_buurng_trucukan." + name + ".broadcast.";
  }

  final void broadcast(String result, Intent request) {
    // The cancelled flag overrides whatever result the subclass passes, and all request extras are
    // copied so receivers can match the reply to its request.
    Intent broadcast = new Intent(broadcastPrefix + (cancelled ? "CANCELLED" : result)).putExtras(request);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    stopForeground(true);
    super.onDestroy();
  }
}
