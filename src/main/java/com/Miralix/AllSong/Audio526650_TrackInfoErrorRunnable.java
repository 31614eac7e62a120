/*
 * Posted when a track info lookup cannot start. It removes the activity's progress dialog and
 * shows the unable_to_get_track_info toast. showingTrackInfo is not set, so no info dialog
 * follows.
 */
package com.Miralix.AllSong;

import android.widget.Toast;

final class Audio526650_TrackInfoErrorRunnable implements Runnable {
	/** Audio526650 */
	final Audio526650 activity;
	
	/**
	 * CTor
	 * 
	 * @param activity Audio526650
	 */
	Audio526650_TrackInfoErrorRunnable(final Audio526650 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Leaves the track info fields unchanged and only removes the pending track info dialog and
		// shows a long toast.
		this.activity.removeDialog(Audio526650.PENDING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
	
}
