/*
 * Connects a StreamCheckTask to the screen: a loaded stream's IcyMetadata goes with the item to
 * Audio526658.showTrackInfo, and some failures leave their HTML in the screen's lastBadHtml.
 */
package com.Miralix.AllSong;

final class Audio526658_TrackInfoLoadListener implements StreamCheckTask.LoadListener {
  final Audio526658 audio;
  final AudioItem item;

  Audio526658_TrackInfoLoadListener(Audio526658 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(IcyMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onErrorMessage(String html, int responseCode) {
    // Only response codes -3 and -1 keep the failed HTML. Other failures are ignored.
    if (responseCode == -3 || responseCode == -1) {
      audio.lastBadHtml = html;
    }
  }
}
