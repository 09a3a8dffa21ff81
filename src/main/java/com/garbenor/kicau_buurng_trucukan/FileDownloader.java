/*
 * Each download request passes through onHandleIntent, which either reports it cancelled or runs
 * download. download connects, rejects listed MIME types, then copies the body while sending
 * DOWNLOADING, a PROGRESS per chunk, and finally DOWNLOADED, CANCELLED or ERROR. The shared
 * cancelledUris set is written from the main thread and read by the worker between reads. read
 * waits on a second pool in short slices, so a cancel is seen even in the middle of a read. A
 * CANCEL intent reaches the worker queue after the requests queued before it, so its source stays
 * marked until then and later requests for it run normally.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread, and
 * reports through local broadcasts that carry the request's extras back. CANCEL is taken in
 * onStartCommand, on the main thread, so it stops a queued or running download at once.
 */
public class FileDownloader extends IntentService {
  static final String ACTION_CANCEL = "com.garbenor.kicau_buurng_trucukan.FileDownloader.action.CANCEL";
  /**
   * Prefix of every event action; event appends the event name, e.g. BROADCAST plus "PROGRESS".
   */
  private static final String BROADCAST = "com.garbenor.kicau_buurng_trucukan.FileDownloader.broadcast.";
  private static final String EXTRA_FROM_URI = "com.garbenor.kicau_buurng_trucukan.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.garbenor.kicau_buurng_trucukan.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = "com.garbenor.kicau_buurng_trucukan.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
    "com.garbenor.kicau_buurng_trucukan.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = "com.garbenor.kicau_buurng_trucukan.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.garbenor.kicau_buurng_trucukan.extra.TOTAL_BYTES";
  /**
   * How long the worker waits for a read before the cancelled sources are looked at again.
   */
  private static final int READ_TIMEOUT_MILLIS = 1000;
  /**
   * Sources whose download is to stop. A CANCEL takes its source off again when the worker reaches
   * it, since every request queued before it has been handled by then.
   */
  private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Runs the reads of the body, so that a read of a stalled server, which can't be closed from
   * another thread, can be left to its own thread when its source is cancelled.
   */
  private final ExecutorService reader = Executors.newCachedThreadPool();
  /**
   * Set in onCreate, which runs before any intent is delivered, so onHandleIntent can rely on it.
   */
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Recorded before super.onStartCommand queues the intent, so a running download sees the
      // cancel at its next check instead of waiting its turn.
      cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
    }
    // The cancel intent is still queued; its arrival on the worker is what later clears the mark.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // A later request for the same source therefore downloads normally.
      cancelledUris.remove(fromUri);
    } else if (cancelledUris.contains(fromUri)) {
      // A request queued before its cancel arrived is reported CANCELLED without connecting.
      broadcastManager.sendBroadcast(event(intent, "CANCELLED"));
    } else {
      download(intent, fromUri, new File(intent.getStringExtra(EXTRA_TO_PATH)));
    }
  }

  private void download(Intent request, String fromUri, File file) {
    try {
      URLConnection connection = new URL(fromUri).openConnection();
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      // The Accept header is set only when the request carries one; otherwise the connection's
      // default applies.
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      connection.connect();
      String contentType = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
      // matches a listed "text/html".
      if (contentType != null && unacceptable != null
        && unacceptable.contains(contentType.split(";")[0].trim())) {
        // Returns before the output file is opened, so a rejected type neither creates nor
        // truncates the target file.
        broadcastManager.sendBroadcast(event(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
          "Unacceptable content type " + contentType + " at " + fromUri));
        return;
      }
      // getContentLengthLong gives -1 when the server sends no length, and that -1 goes out as
      // TOTAL_BYTES unchanged.
      long totalBytes = connection.getContentLengthLong();
      long progressBytes = 0;
      // DOWNLOADING is sent only after the type check, so a rejected URL goes straight to ERROR.
      broadcastManager.sendBroadcast(event(request, "DOWNLOADING"));
      InputStream in = connection.getInputStream();
      // FileOutputStream truncates an existing file, so a repeated download overwrites rather than
      // appends.
      try (OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        // read gives -1 both at the end of the body and once the source is cancelled; the check
        // after the loop tells the two apart.
        for (int count = read(in, buffer, fromUri); count >= 0; count = read(in, buffer, fromUri)) {
          // A cancel that lands while a read returns data drops that chunk instead of writing it.
          if (cancelledUris.contains(fromUri)) {
            break;
          }
          out.write(buffer, 0, count);
          progressBytes += count;
          // One event per chunk; e.g. reads of 8192, 8192 and 3616 bytes send progress 8192, 16384
          // and 20000 against the same total.
          broadcastManager.sendBroadcast(event(request, "PROGRESS")
            .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
            .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
        }
      } finally {
        // Closed after a read left to its thread has ended.
        reader.submit(() -> {
          in.close();
          return null;
        });
      }
      // A cancelled download removes its partial file; otherwise the whole body is on disk.
      if (cancelledUris.contains(fromUri)) {
        file.delete();
        broadcastManager.sendBroadcast(event(request, "CANCELLED"));
      } else {
        broadcastManager.sendBroadcast(event(request, "DOWNLOADED"));
      }
    } catch (IOException e) {
      // Any IOException, from connecting, reading or writing, removes the partial file, and the
      // message sent is the exception's toString.
      file.delete();
      broadcastManager.sendBroadcast(event(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
        e.toString()));
    }
  }

  /**
   * Reads as {@link InputStream#read(byte[])} on the reader, and gives -1 once the source is
   * cancelled, leaving the read to its thread.
   */
  private int read(InputStream in, byte[] buffer, String fromUri) throws IOException {
    // Each call submits a new read task; the cached pool uses an idle thread or makes a new one,
    // so an earlier read left stuck never blocks this one.
    Future<Integer> count = reader.submit(() -> in.read(buffer));
    // Checked before each wait slice, so a cancel is noticed within about READ_TIMEOUT_MILLIS even
    // when no byte arrives.
    while (!cancelledUris.contains(fromUri)) {
      try {
        // A server slower than one slice only costs more loops, since the same Future is waited on
        // again and no data is lost.
        return count.get(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
      } catch (TimeoutException e) {
        // Nothing came within READ_TIMEOUT_MILLIS.
      } catch (ExecutionException e) {
        // The task's own IOException is rethrown as it is, so the catch in download reports the
        // real cause.
        throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
      } catch (InterruptedException e) {
        // An interruption becomes an InterruptedIOException, so download handles it like any other
        // I/O failure.
        throw new InterruptedIOException();
      }
    }
    // The pending read keeps running on its thread, and its result is never used.
    return -1;
  }

  /**
   * The broadcast of an event, carrying the request's extras back.
   */
  private static Intent event(Intent request, String name) {
    // putExtras copies every extra of the request, so receivers can match events by FROM_URI or
    // TO_PATH.
    Intent event = new Intent(BROADCAST + name).putExtras(request);
    // Every event carries CATEGORY_DEFAULT, so a receiving filter must list that category to match
    // it.
    event.addCategory(Intent.CATEGORY_DEFAULT);
    return event;
  }
}
