/*
 * Runs when a track-info fetch fails: it removes dialog 3 and shows a long toast, leaving the
 * fetch and fields as they are.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.widget.Toast;

final class AudioTrackInfoFailed implements Runnable {
    final AudioPlayerActivity audioplayer;

    AudioTrackInfoFailed(final AudioPlayerActivity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
