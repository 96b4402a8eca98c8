package com.MelteRex.Songs;

final class Audio528203$18
implements Runnable {
	final Audio528203 audio;
	final AudioItem item;

	Audio528203$18(Audio528203 audio528203, AudioItem audioItem) {
		this.audio = audio528203;
		this.item = audioItem;
	}

	/**
	 * Fallback with no track info, where only the title and path are filled. Unlike the callback,
	 * access$5500 runs here before the fields are set.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio528203.access$5300(this.audio);
		Audio528203.access$5500(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackYear = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackComment = "";
		this.audio.trackPath = this.item.path;
		Audio528203.access$5100(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
