package com.MelteRex.Songs;

final class Audio528193_ItemResultCallback
implements ItemLookup.ResultCallback {
	final Audio528193 audio;
	final AudioItem item;

	Audio528193_ItemResultCallback(Audio528193 audio528193, AudioItem audioItem) {
		this.audio = audio528193;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.audio.handleItemResult(this.item, result);
	}

	@Override
	public final void onMessage(String message, int errorCode) {
		// Only error code -3 or -1 stores the message. Other values are dropped, and each stored
		// message replaces the last.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.audio.lookupMessage = message;
	}
}
