/*
 * Receives the result of a tag lookup, such as AssetInfoTask, which calls it from onPostExecute on
 * the UI thread, and shows it in the activity's info dialog. It removes the progress dialog and
 * resets the lookup state. It copies artist, album and year from the info, or clears them when the
 * info is null, and takes the title and description from the captured item. Then it marks the info
 * as showing and opens the info dialog.
 */
package com.Miralix.AllSong;

final class Audio526650_TrackInfoReadyCallback implements TrackInfoCallback {
	/** Audio526650 */
	final Audio526650 activity;
	final AudioItem item_;
	
	/**
	 * CTor
	 * 
	 * @param activity Audio526650
	 * @param item AudioItem
	 */
	Audio526650_TrackInfoReadyCallback(final Audio526650 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item_ = item;
	}
	
	/**
	 * onInfoLoaded
	 * 
	 * @param info TrackInfo
	 */
	@Override
	public final void onInfoLoaded(
			final TrackInfo info) {
		// Called with null info, artist, album and year are cleared.
		this.activity.removeDialog(Audio526650.PENDING_TRACK_INFO_DIALOG_ID);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item_.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist =
			this.activity.trackInfoAlbum =
			this.activity.trackInfoYear =
					"";
		}
		// Always cleared, whatever info holds.
		this.activity.trackInfoShoutcast =
				"";
		this.activity.trackInfoDescription = this.item_.description;
		// Fields are applied before prepareTrackInfoDialog runs, the reverse of the title-only path.
		this.activity.updateTrackInfoViews();
		// Set before showDialog, so a save made while the dialog is up records it as showing.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(Audio526650.TRACK_INFO_DIALOG_ID);
	}
	
}
