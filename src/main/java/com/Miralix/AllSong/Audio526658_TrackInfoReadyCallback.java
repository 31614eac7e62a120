/*
 * A TrackInfoCallback that fills the screen's track info fields for one item once a lookup ends,
 * with or without a result, and then shows dialog 2.
 */
package com.Miralix.AllSong;

final class Audio526658_TrackInfoReadyCallback implements TrackInfoCallback {
  final Audio526658 audio;
  final AudioItem item;

  Audio526658_TrackInfoReadyCallback(Audio526658 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo nextTrackInfo) {
    // Dialog 3 is dismissed before the info panel and dialog 2 are shown.
    audio.removeDialog(3);
    audio.resetTrackInfo();

    audio.trackInfoTitle = item.title;
    // Without fetched info, artist, album and year are blanked; the title and description always
    // come from the item.
    if (nextTrackInfo != null) {
      // Use the track info related to the current item.
      audio.trackInfoArtist = nextTrackInfo.artist;
      audio.trackInfoAlbum = nextTrackInfo.album;
      audio.trackInfoYear = nextTrackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is blanked whatever the lookup returned.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    // Here the dialog is prepared after the fields and views are set, while the empty-info
    // Runnable prepares it before filling them.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
