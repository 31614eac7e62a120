package com.Miralix.AllSong;

/**
 * With null info, artist, album and year are empty strings. Title and description always come from
 * the item.
 */
final class TrackInfoReadyCallback implements com.Miralix.AllSong.TrackInfoCallback {
    TrackInfoReadyCallback(Audio526654 paramAudio526654, com.Miralix.AllSong.AudioItem paramAudioItem) {
        outer = paramAudio526654;
        item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(com.Miralix.AllSong.TrackInfo paramTrackInfo) {
        this.outer.removeDialog(3);

        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoYear = paramTrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        // Views are updated before the dialog is prepared and shown as dialog 2.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    final Audio526654 outer;
    final com.Miralix.AllSong.AudioItem item;
}
