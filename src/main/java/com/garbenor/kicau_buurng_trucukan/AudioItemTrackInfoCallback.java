/*
 * Receives fetched track info for an audio item, then closes dialog 3, stops the fetch, copies the
 * item's title and description plus the info's artist, album and year to the owner, notifies it
 * and shows dialog 2.
 */
package com.garbenor.kicau_buurng_trucukan;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1588368168_58ebc976af owner;
  final AudioItem item;

  AudioItemTrackInfoCallback(Audioplayer_1588368168_58ebc976af owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.stopTrackInfoFetch();
    owner.trackTitle = item.title;
    // A null trackInfo blanks artist, album and year instead, giving the same result as
    // AudioItemStateRunnable.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    owner.trackInfoChanged();
    owner.showTrackDialog = true;
    owner.currentTrackChanged();
    owner.showDialog(2);
  }
}
