package com.Miralix.AllSong;

/**
 * Passes loaded stream metadata for one item to Audio526654.
 */
final class TrackInfoLoadListener implements com.Miralix.AllSong.StreamCheckTask.LoadListener {
    TrackInfoLoadListener(Audio526654 paramAudio526654, com.Miralix.AllSong.AudioItem paramAudioItem) {
        outer = paramAudio526654;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(com.Miralix.AllSong.IcyMetadata paramIcyMetadata) {
        this.outer.showTrackInfo(this.item, paramIcyMetadata);
    }

    @Override
    public final void onErrorMessage(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
        if ((paramInt == -3) || (paramInt == -1))
            this.outer.lastBadHtml = paramString;
    }

    final Audio526654 outer;
    final com.Miralix.AllSong.AudioItem item;
}
