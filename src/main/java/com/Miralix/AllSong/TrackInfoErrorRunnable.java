package com.Miralix.AllSong;

import android.widget.Toast;

/**
 * Closes the pending track info dialog and shows a long toast; the track info fields are left
 * unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio526654 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio526654.PENDING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio526654 outer;
}
