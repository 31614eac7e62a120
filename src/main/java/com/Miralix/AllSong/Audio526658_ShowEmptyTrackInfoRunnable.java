/*
 * A Runnable that fills the track info panel with only the item's title and description, blanks
 * artist, album, year and the shoutcast field, then replaces dialog 3 with dialog 2.
 */
package com.Miralix.AllSong;

final class Audio526658_ShowEmptyTrackInfoRunnable implements Runnable {
  final Audio526658 audio;
  final AudioItem item;

  Audio526658_ShowEmptyTrackInfoRunnable(Audio526658 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.prepareTrackInfoDialog();
    // Show only the current item's title and description.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.updateTrackInfoViews();
    // The flag is set before showDialog, so it already holds when dialog 2 opens.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
