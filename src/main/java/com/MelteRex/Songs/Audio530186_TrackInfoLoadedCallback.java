/*
 * Called with loaded track info. It fills the owner's fields from the item's title and
 * description, and takes artist, album and year from trackInfo, using blanks when it is null. It
 * then shows the info, marks the track, and replaces dialog 3 with dialog 2.
 */
package com.MelteRex.Songs;

final class Audio530186_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio530186 owner;
  final AudioItem item;

  Audio530186_TrackInfoLoadedCallback(Audio530186 audio530186, AudioItem audioItem)
  {
    this.owner = audio530186;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.infoTitle = item.title;
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoExtra = "";

    owner.infoDescription = item.description;

    owner.showTrackInfo();
    owner.showingTrackInfo = true;

    // Here markTrack runs after the fields are filled.
    owner.markTrack();
    owner.showDialog(2);
  }
}
