/*
 * Takes the loaded track info for one item and swaps the pending dialog for the track info dialog.
 * The title and description come from the item and shoutcast is always blank.
 */
package com.Miralix.AllSong;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    TrackInfoReadyCallback(Audio526654 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.outer.removeDialog(Audio526654.PENDING_TRACK_INFO_DIALOG_ID);

        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year blank instead of being
        // read from info.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        // Views are updated before the dialog is prepared and the track info dialog is shown.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(Audio526654.TRACK_INFO_DIALOG_ID);
    }

    final Audio526654 outer;
    final AudioItem item;
}
