package com.Miralix.AllSong;

/** Show only title and description */
final class Audio526650$18 implements Runnable {
	/** Audio526650 */
	final Audio526650 activity;
	final AudioItem item_;
	
	/**
	 * CTor
	 * 
	 * @param activity Audio526650
	 * @param item AudioItem
	 */
	Audio526650$18(final Audio526650 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item_ = item;
	}
	
	@Override
	public final void run() {
		// Shows only title and description.
		this.activity.removeDialog(3);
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
		this.activity.showDialog(2);
	}
	
}
