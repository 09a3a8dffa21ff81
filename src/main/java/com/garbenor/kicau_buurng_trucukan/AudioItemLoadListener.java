package com.garbenor.kicau_buurng_trucukan;

final class AudioItemLoadListener implements TrackListLoader.LoadListener {
  final Audioplayer_1588368168_58ebc976af owner;
  final AudioItem item;

  AudioItemLoadListener(Audioplayer_1588368168_58ebc976af owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackList trackList) {
    owner.updateTrackList(item, trackList);
  }

  @Override
  public final void onError(String shortError, int loadErrorType) {
    // Only an empty or unreadable list stores the message on owner; every other type is dropped.
    switch(loadErrorType) {
      case TrackListLoader.ERROR_EMPTY:
      case TrackListLoader.ERROR_UNREADABLE:
        owner.loadErrorMessage = shortError;
        break;
    }
  }
}
