/*
 * Adapts StreamCheckTask's LoadListener to the activity. A finished stream check passes its
 * metadata to showTrackInfo, together with the item captured here. An error stores the stream url
 * in the activity's lastBadHtml, for codes -3 and -1 only. The listener holds no state of its own
 * beyond the activity and the item.
 */
package com.Miralix.AllSong;

final class Audio526650_TrackInfoLoadListener implements StreamCheckTask.LoadListener {
	/** Audio526650 */
	final Audio526650 activity;
	final AudioItem item_;
	
	/**
	 * CTor
	 * 
	 * @param activity Audio526650
	 * @param item AudioItem
	 */
	Audio526650_TrackInfoLoadListener(final Audio526650 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item_ = item;
	}
	
	/**
	 * onLoaded
	 * 
	 * @param metadata IcyMetadata
	 */
	@Override
	public final void onLoaded(
			final IcyMetadata metadata) {
		// The item captured at construction is passed along with the result.
		this.activity.showTrackInfo(this.item_, metadata);
	}
	
	/**
	 * Keeps the stream url only for the response codes -3 and -1.
	 * 
	 * @param url String
	 * @param responseCode int
	 */
	@Override
	public final void onErrorMessage(
			final String url,
			final int responseCode) {
		// Only codes -3 and -1 replace lastBadHtml; other codes leave the previous value in place.
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		this.activity.lastBadHtml = url;
	}
	
}
