package com.Miralix.AllSong;

import android.widget.Toast;

final class Audio526650$19 implements Runnable {
	/** Audio526650 */
	final Audio526650 activity;
	
	/**
	 * CTor
	 * 
	 * @param activity Audio526650
	 */
	Audio526650$19(final Audio526650 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Leaves the track info fields unchanged and only removes dialog 3 and shows a long toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
	
}
