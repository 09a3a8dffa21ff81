package com.garbenor.kicau_buurng_trucukan;

final class Audioplayer_1588368169_7653f9afa4$18 implements Runnable {
    final Audioplayer_1588368169_7653f9afa4 this$0;
    final AudioItem val$item;

    Audioplayer_1588368169_7653f9afa4$18(Audioplayer_1588368169_7653f9afa4 activity,
            AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo: the tag fields are cleared, and name and path are taken
        // from the item before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1588368169_7653f9afa4.access$5300(this$0);
        this$0.infoName = val$item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1588368169_7653f9afa4.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1588368169_7653f9afa4.access$5500(this$0);
        this$0.showDialog(2);
    }
}
