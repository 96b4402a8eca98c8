package com.MelteRex.Songs;

final class Audio528204_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio528204 audio;
	final AudioItem item;

	Audio528204_TrackInfoLoadedCallback (Audio528204 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.artist = item.artist;

		// Without info, album, track and year become empty strings, not null.
		if (info!=null) {
			audio.album = info.album;
			audio.track = info.track;
			audio.trackYear = info.year;
		} else {
			// No result found.
			audio.album = "";
			audio.track = "";
			audio.trackYear = "";
		}
		audio.trackGenre = "";
		audio.trackCoverArt = item.coverArt;

		audio.showTrackInfo();

		// Set before markTrack() and showDialog(2) so both see the metadata as loaded.
		// Genre is always cleared, and the cover art always comes from the item.
		audio.metadataLoaded = true;
		audio.markTrack();
		audio.showDialog(2);
	}
}
