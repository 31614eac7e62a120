package com.Miralix.AllSong;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the track info fields are left unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio526654 paramAudio526654) {
        outer = paramAudio526654;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio526654 outer;
}
