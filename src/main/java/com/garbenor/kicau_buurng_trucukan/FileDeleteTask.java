/*
 * Runs one file deletion on an AsyncTask worker and hands the boolean result to a callback on the
 * main thread.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onDeleteFinished(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path given to execute is used, and File.delete answers false rather than
    // throwing when the file is missing or can't be removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onDeleteFinished(success);
  }
}
