package com.MelteRex.Songs;

final class Audio528193$16
implements ItemLookup.ResultCallback {
	final Audio528193 audio;
	final AudioItem item;

	Audio528193$16(Audio528193 audio528193, AudioItem audioItem) {
		this.audio = audio528193;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio528193.access$3300(this.audio, this.item, result);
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
