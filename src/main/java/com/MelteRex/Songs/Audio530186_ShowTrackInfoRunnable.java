/*
 * Fills the owner's track-info fields from the audio item alone, clearing artist, album, year and
 * extra. It then marks the track, shows the info, removes dialog 3 and shows dialog 2.
 */
package com.MelteRex.Songs;

final class Audio530186_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio530186 owner;
  final AudioItem item;

  Audio530186_ShowTrackInfoRunnable(Audio530186 audio530186, AudioItem audioItem)
  {
    this.owner = audio530186;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.markTrack();

    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoExtra = "";
    owner.infoDescription = item.description;

    owner.showTrackInfo();
    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
