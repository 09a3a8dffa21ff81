/*
 * Fills the owner's track fields from the audio item alone, blanking artist, album, year and
 * comment, then closes dialog 3 and shows dialog 2.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * Same display update as AudioItemTrackInfoCallback without track info.
 */
final class AudioItemStateRunnable implements Runnable {
  final Audioplayer_1588368168_58ebc976af owner;
  final AudioItem item;

  AudioItemStateRunnable(Audioplayer_1588368168_58ebc976af owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopTrackInfoFetch();
    // Describe current track
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackComment = "";
    owner.trackDescription = item.description;
    // Both notifications come only after the fields they follow have been set.
    owner.trackInfoChanged();
    // Show dialog box
    owner.showTrackDialog = true;
    owner.currentTrackChanged();
    owner.showDialog(2);
  }
}
