/*
 * Receives the result of a stream check for one item: metadata is passed with the item to
 * showTrackInfo, and errors can record the failing url.
 */
package com.Miralix.AllSong;

final class TrackInfoLoadListener implements StreamCheckTask.LoadListener {
    TrackInfoLoadListener(Audio526654 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(IcyMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onErrorMessage(String url, int responseCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other errors are dropped.
        if ((responseCode == -3) || (responseCode == -1))
            this.outer.lastBadHtml = url;
    }

    final Audio526654 outer;
    final AudioItem item;
}
