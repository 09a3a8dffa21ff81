/*
 * Callback that receives a cache item's key together with its new status.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.Status status);
}
