package com.Miralix.AllSong;

final class Audio526658$16 implements StreamCheckTask.LoadListener {
  final Audio526658 audio;
  final AudioItem item;

  Audio526658$16(Audio526658 audio, AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(IcyMetadata html) {
    audio.showTrackInfo(item, html);
  }

  @Override
  public final void onErrorMessage(String html, int responseCode) {
    // Only response codes -3 and -1 keep the failed HTML. Other failures are ignored.
    if (responseCode == -3 || responseCode == -1) {
      audio.lastBadHtml = html;
    }
  }
}
