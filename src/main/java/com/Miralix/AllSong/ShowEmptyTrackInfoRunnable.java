/*
 * Replaces the pending track info dialog with the track info dialog, filled only from the item's
 * title and description, with artist, album, year and shoutcast blank. The dialog is prepared
 * before the fields are set, and the views are updated before it is shown.
 */
package com.Miralix.AllSong;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    ShowEmptyTrackInfoRunnable(Audio526654 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio526654.PENDING_TRACK_INFO_DIALOG_ID);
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
        this.outer.showDialog(Audio526654.TRACK_INFO_DIALOG_ID);
    }

    private final Audio526654 outer;
    private final AudioItem item;
}
