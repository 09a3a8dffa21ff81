/*
 * Holds one cache entry's mutable state (path, cached flag, status and progress) under a key fixed
 * at creation. The package-private constructor and empty() mean only code in this package creates
 * items.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * One entry of an {@link AudioCacheMap}: a downloaded or downloading file, keyed by its source URL.
 */
public class CacheItem {
  public enum Status {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public final String key;
  public String path;
  public boolean cached;
  public Status status;
  public int progress;

  CacheItem(String key, String path, boolean cached, Status status, int progress) {
    this.key = key;
    this.path = path;
    this.cached = cached;
    this.status = status;
    this.progress = progress;
  }

  /**
   * Gives a placeholder item with blank key and path, not cached, READY and at zero progress.
   */
  static CacheItem empty() {
    return new CacheItem("", "", false, Status.READY, 0);
  }
}
