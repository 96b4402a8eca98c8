package com.MelteRex.Songs;

final class Audio528193$18
implements Runnable {
	final Audio528193 audio;
	final AudioItem item;

	Audio528193$18(Audio528193 audio528193, AudioItem audioItem) {
		this.audio = audio528193;
		this.item = audioItem;
	}

	/**
	 * Fallback with no track info, where only the title and path are filled. Unlike the callback,
	 * access$5500 runs here before the fields are set.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio528193.access$5300(this.audio);
		Audio528193.access$5500(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackYear = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		Audio528193.access$5100(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
