package com.garbenor.kicau_buurng_trucukan;

import android.widget.Toast;

final class Audioplayer_1588368169_7653f9afa4$19 implements Runnable {
    final Audioplayer_1588368169_7653f9afa4 this$0;

    Audioplayer_1588368169_7653f9afa4$19(Audioplayer_1588368169_7653f9afa4 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
