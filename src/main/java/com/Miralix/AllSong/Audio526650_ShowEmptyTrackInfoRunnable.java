/*
 * Posted to a handler to show the track info dialog with only the item's title and description. It
 * removes the progress dialog, resets the activity's lookup state, readies the dialog, writes the
 * fields and refreshes the views. Then it marks the info as showing and opens the info dialog. It
 * writes the activity's fields directly, so it must run on the UI thread.
 */
package com.Miralix.AllSong;

/** Show only title and description */
final class Audio526650_ShowEmptyTrackInfoRunnable implements Runnable {
	/** Audio526650 */
	final Audio526650 activity;
	final AudioItem item_;
	
	/**
	 * CTor
	 * 
	 * @param activity Audio526650
	 * @param item AudioItem
	 */
	Audio526650_ShowEmptyTrackInfoRunnable(final Audio526650 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item_ = item;
	}
	
	@Override
	public final void run() {
		// Shows only title and description.
		this.activity.removeDialog(Audio526650.PENDING_TRACK_INFO_DIALOG_ID);
		this.activity.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are set, unlike the path with loaded track info.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item_.title;
		// All other fields are cleared.
		this.activity.trackInfoArtist =
		this.activity.trackInfoAlbum =
		this.activity.trackInfoYear =
		this.activity.trackInfoShoutcast =
				"";
		this.activity.trackInfoDescription = this.item_.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio526650.TRACK_INFO_DIALOG_ID);
	}
	
}
