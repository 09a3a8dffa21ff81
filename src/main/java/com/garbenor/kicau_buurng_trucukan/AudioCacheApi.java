/*
 * Declares the calls that clients bound to the audio cache service make: per-key progress, status
 * and cached-flag updates, starting, requesting and cancelling downloads, choosing, merging and
 * deleting cache files, and lookups of an item, its cached state, path and file name by source
 * URI.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.app.PendingIntent;

/**
 * The public operations of {@link AudioCacheService}, for clients bound through {@link ServiceBinder}.
 */
public interface AudioCacheApi {
  void setProgress(String key, int progressBytes);

  void setProgress(String key, int progressBytes, CacheItem.Status status);

  void setStatus(String key, CacheItem.Status status);

  void setCached(String key, boolean cached);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  String getCacheDirectory();

  void mergeAndDeleteCache(String filename);

  void selectCache(String filename);

  boolean requestDownload(String fromUri);

  void cancelDownload(String fromUri);

  boolean deleteCache(String fromUri);

  CacheItem getCacheItem(String fromUri);

  boolean containsItem(String key);

  boolean isFileCached(String fromUri);

  String getCachedPath(String fromUri);

  String getCachedFileName(String fromUri);
}
