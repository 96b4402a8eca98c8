package com.MelteRex.Songs;

final class Audio528193_ShowTrackInfoRunnable
implements Runnable {
	final Audio528193 audio;
	final AudioItem item;

	Audio528193_ShowTrackInfoRunnable(Audio528193 audio528193, AudioItem audioItem) {
		this.audio = audio528193;
		this.item = audioItem;
	}

	/**
	 * Fallback with no track info, where only the title and path are filled. Unlike the callback,
	 * markTrack runs here before the fields are set.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.markTrack();
		this.audio.trackTitle = this.item.title;
		this.audio.trackYear = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		this.audio.showTrackInfo();
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
