package com.MelteRex.Songs;

final class Audio528203_ItemResultCallback
implements ItemLookup.ResultCallback {
	final Audio528203 audio;
	final AudioItem item;

	Audio528203_ItemResultCallback(Audio528203 audio528203, AudioItem audioItem) {
		this.audio = audio528203;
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
