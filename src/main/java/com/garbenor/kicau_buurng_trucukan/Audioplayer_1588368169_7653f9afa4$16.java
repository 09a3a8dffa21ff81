package com.garbenor.kicau_buurng_trucukan;

final class Audioplayer_1588368169_7653f9afa4$16 implements TrackListLoader.LoadListener {
    final Audioplayer_1588368169_7653f9afa4 this$0;
    final AudioItem val$item;

    Audioplayer_1588368169_7653f9afa4$16(Audioplayer_1588368169_7653f9afa4 activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(TrackList result) {
        // The result is passed on together with the item captured when this callback was created,
        // so it stays paired with its request.
        Audioplayer_1588368169_7653f9afa4.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            this$0.lastErrorMessage = message;
        }
    }
}
