package com.MelteRex.Songs;

final class Audio528203$16
implements ItemLookup.ResultCallback {
	final Audio528203 audio;
	final AudioItem item;

	Audio528203$16(Audio528203 audio528203, AudioItem audioItem) {
		this.audio = audio528203;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio528203.access$3300(this.audio, this.item, result);
	}

	@Override
	public final void onMessage(String message, int confidence) {
		// Only confidence -3 or -1 stores the message. Other values are dropped, and each stored
		// message replaces the last.
		if (confidence != -3 && confidence != -1) {
			return;
		}
		this.audio.lookupMessage = message;
	}
}
