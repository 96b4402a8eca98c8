/*
 * On run, closes dialog 3, clears and marks the track, fills in only the item's artist and cover
 * art, empties the other fields, and opens dialog 2.
 */
package com.MelteRex.Songs;

final class Audio528204_ShowTrackInfoRunnable implements Runnable {

	final Audio528204 audio;
	final AudioItem item;

	Audio528204_ShowTrackInfoRunnable (Audio528204 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.markTrack();

		audio.artist = item.artist;

		// No results
		audio.album = "";
		audio.track = "";
		audio.trackYear = "";
		audio.trackGenre = "";
		audio.trackCoverArt = item.coverArt;

		audio.showTrackInfo();

		// Set after showTrackInfo but before showDialog(2).
		audio.metadataLoaded = true;
		audio.showDialog(2);

	}
}
