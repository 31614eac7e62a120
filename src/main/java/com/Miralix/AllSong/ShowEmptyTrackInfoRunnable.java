package com.Miralix.AllSong;

/**
 * Shows the item with empty metadata. Unlike TrackInfoReadyCallback, it prepares the dialog before
 * the fields are filled.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {
    ShowEmptyTrackInfoRunnable(Audio526654 paramAudio526654, com.Miralix.AllSong.AudioItem paramAudioItem) {
        outer = paramAudio526654;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    private final Audio526654 outer;
    private final com.Miralix.AllSong.AudioItem item;
}
