/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1588368168_58ebc976af owner;
	
	TrackInfoErrorRunnable(Audioplayer_1588368168_58ebc976af owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
