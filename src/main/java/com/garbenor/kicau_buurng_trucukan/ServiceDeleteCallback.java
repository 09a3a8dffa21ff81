package com.garbenor.kicau_buurng_trucukan;

/**
 * Callback for deleting a merged cache file; the result is not used.
 */
final class ServiceDeleteCallback implements FileDeleteTask.DeleteCallback {
  /**
   * Held for the delete task but never read, because the result is ignored.
   */
  final AudioCacheService service;
  final String path;
  ServiceDeleteCallback(AudioCacheService service, String path) {
    super();
    this.service = service;
    this.path = path;
  }
  /**
   * Does nothing: the caller marks the merged file not found without waiting for this result.
   */
  @Override
  public void onDeleteFinished(boolean success) {
  }
}
