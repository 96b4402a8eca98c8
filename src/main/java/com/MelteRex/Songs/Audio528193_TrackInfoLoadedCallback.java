/*
 * Fills the Audio528193 track fields when track info arrives. Title and path come from the item;
 * artist, album and year come from the info, or are empty when it is null; the comment is cleared.
 * It then shows the info, marks it ready and marks the track.
 */
package com.MelteRex.Songs;

final class Audio528193_TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Audio528193 audio;
	final AudioItem item;

	Audio528193_TrackInfoLoadedCallback(Audio528193 audio528193, AudioItem audioItem) {
		this.audio = audio528193;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackYear = "";
			this.audio.trackAlbum = "";
			this.audio.trackArtist = "";
		}
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		this.audio.showTrackInfo();
		this.audio.trackInfoReady = true;
		this.audio.markTrack();
		this.audio.showDialog(2);
	}
}
