/*
 * Holds the per-URL download records in insertion order under a size cap, with every public
 * accessor synchronized on the map so services on other threads can call it. Setters go through
 * the private item helper, which creates a record on first use, so any setter can add an item and
 * evict the eldest. Status changes notify statusListener, evictions delete the evicted record's
 * file and notify cacheListener, and read and write turn the whole map into and out of its text
 * file.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the source URL), at most {@code size} of them: the oldest go first, and a
 * cached one that goes has its file deleted. The map is stored in the app's files directory as a
 * text file: the size on the first line, then one line per item with its key, path, cached flag,
 * status and progress, separated by tabs.
 */
public class AudioCacheMap {
  public interface CacheListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  /**
   * With size 0 every put evicts the new entry at once: after the put size() is 1, above 0, so
   * removeEldestEntry drops it.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
  /**
   * The app's folder in the shared Music directory.
   */
  private static final String DIRECTORY_NAME = "kicau_buurng_trucukan";
  public StatusListener statusListener;
  public CacheListener cacheListener;
  private final int size;
  /**
   * A default LinkedHashMap keeps insertion order, so the eldest entry is the first one added; get
   * does not move an entry, and putting an existing key again keeps its place.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
      // Runs after every put, including those in mergeFrom and read; with size 3, adding a fourth
      // distinct key makes size() 4, so the first-added item goes.
      if (size() <= AudioCacheMap.this.size) {
        return false;
      }
      CacheItem item = eldest.getValue();
      // Only a cached item has a file to delete; the listener hears whether the delete worked, and
      // the entry is dropped either way.
      if (item.cached) {
        boolean success = new File(item.path).delete();
        if (cacheListener != null) {
          cacheListener.onFileDeleted(item.key, item.path, success);
        }
      }
      return true;
    }
  };

  public AudioCacheMap(int size, CacheListener cacheListener) {
    this.size = size;
    this.cacheListener = cacheListener;
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      // A new record starts with an empty path, not cached, READY and 0 bytes, and the put may
      // evict the eldest item.
      item = new CacheItem(key, "", false, CacheItem.Status.READY, 0);
      items.put(key, item);
    }
    return item;
  }

  synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  synchronized CacheItem getItem(String key) {
    return items.get(key);
  }

  synchronized CacheItem.Status getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : null;
  }

  synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    // A missing key gives an empty path rather than null, so callers can wrap or compare the
    // result without a null check.
    return item != null ? item.path : "";
  }

  synchronized String getFileName(String key) {
    return new File(getPath(key)).getName();
  }

  synchronized void setPath(String key, String path) {
    item(key).path = path;
  }

  synchronized void setCached(String key, boolean cached) {
    item(key).cached = cached;
  }

  synchronized void setProgress(String key, int progressBytes) {
    item(key).progress = progressBytes;
  }

  synchronized void setProgress(String key, int progressBytes, CacheItem.Status status) {
    setProgress(key, progressBytes);
    setStatus(key, status);
  }

  synchronized void setStatus(String key, CacheItem.Status status) {
    CacheItem item = item(key);
    // The listener fires only on a real change: setting the same status twice notifies once, and
    // setting READY on a new key, which starts READY, notifies not at all.
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  }

  /**
   * Copies in the other map's items that this one lacks.
   */
  synchronized void mergeFrom(AudioCacheMap other) {
    // The other map is locked too, because its items are read directly rather than through its
    // synchronized getters.
    synchronized (other) {
      for (CacheItem item : other.items.values()) {
        // Items already here win; merged ones are the same CacheItem objects as in the other map,
        // not copies, and each put can evict under this map's size.
        if (!items.containsKey(item.key)) {
          items.put(item.key, item);
        }
      }
    }
  }

  String getDirectory() {
    // The shared Music directory plus the app's folder; the directory is not created here.
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
      DIRECTORY_NAME).getPath();
  }

  /**
   * Gives a path in {@link #getDirectory()} named after the key's last segment that no file and
   * other item has yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on. The key's own path
   * stays free for it, so that a download over a cached file overwrites it.
   */
  synchronized String createPath(String key) {
    String name = Uri.parse(key).getLastPathSegment();
    // A URI with no last path segment, or an empty one, falls back to the name audio.
    if (name == null || name.length() == 0) {
      name = "audio";
    }
    int dot = name.lastIndexOf('.');
    // Only a dot after the first character splits: a.b.mp3 gives base a.b and extension .mp3,
    // while .mp3 stays whole, so its next try is .mp3-1.
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    // Stops at the key's own current path, or at a name with no file on disk and no item claiming
    // it; with song.mp3 on disk and song-1.mp3 held by another item, the result is song-2.mp3.
    for (int i = 1; !file.getPath().equals(getPath(key)) && (file.exists() || hasPath(file.getPath())); i++) {
      file = new File(getDirectory(), base + "-" + i + extension);
    }
    return file.getPath();
  }

  private boolean hasPath(String path) {
    // Linear scan over every item, under the lock createPath already holds.
    for (CacheItem item : items.values()) {
      if (path.equals(item.path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the cache file of that name in the app's files directory.
   *
   * @throws java.io.FileNotFoundException when there is no such file.
   */
  static AudioCacheMap read(Context context, String filename) throws IOException {
    try (BufferedReader reader = new BufferedReader(
      new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
      // The first line is the size cap; a missing line or a non-number throws
      // NumberFormatException, which becomes the IOException below.
      AudioCacheMap cache = new AudioCacheMap(Integer.parseInt(reader.readLine()), null);
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // Limit -1 keeps trailing empty fields, so an empty path still gives five fields; fewer
        // fields or an unknown status name fails the whole read, while any cached value other than
        // true reads as false.
        String[] fields = line.split("\t", -1);
        // Puts go through the eviction rule, so a file with more lines than its size keeps only
        // the last size items, and the files of dropped cached items are deleted even though no
        // listener is set.
        cache.items.put(fields[0], new CacheItem(fields[0], fields[1], Boolean.parseBoolean(fields[2]),
          CacheItem.Status.valueOf(fields[3]), Integer.parseInt(fields[4])));
      }
      return cache;
    } catch (RuntimeException e) {
      throw new IOException("Bad cache file " + filename, e);
    }
  }

  /**
   * MODE_PRIVATE without append replaces the whole file, and the map lock is held for the write so
   * no update interleaves with it.
   */
  synchronized void write(Context context, String filename) throws IOException {
    try (Writer writer = new OutputStreamWriter(
      context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
      writer.write(size + "\n");
      for (CacheItem item : items.values()) {
        // Fields must hold no tabs or line breaks, since read splits on them.
        writer.write(item.key + "\t" + item.path + "\t" + item.cached + "\t" + item.status + "\t"
          + item.progress + "\n");
      }
    }
  }
}
