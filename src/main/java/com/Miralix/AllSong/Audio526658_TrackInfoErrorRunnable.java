/*
 * A Runnable, bound to one Audio526658 screen, that tells the user a track info lookup failed.
 */
package com.Miralix.AllSong;

import android.widget.Toast;

final class Audio526658_TrackInfoErrorRunnable implements Runnable {
  final Audio526658 audio;

  Audio526658_TrackInfoErrorRunnable(Audio526658 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Only dialog 3 is dismissed and a long toast shown; the info panel is left unchanged.
    audio.removeDialog(3);
    // The screen itself serves as the toast's Context.
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
