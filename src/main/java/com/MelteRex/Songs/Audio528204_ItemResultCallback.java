/*
 * Passes a lookup's item result to the Audio528204 instance, together with the AudioItem it was
 * built with, and stores the lookup's message on that instance.
 */
package com.MelteRex.Songs;

final class Audio528204_ItemResultCallback implements ItemLookup.ResultCallback {

	final Audio528204 audio;
	final AudioItem item;

	Audio528204_ItemResultCallback (Audio528204 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}


	@Override
	public final void onResult(ItemResult itemResult) {
		audio.handleItemResult(item, itemResult);
	}


	@Override
	public final void onMessage(String message, int statusCode) {
		// Only these two status codes keep their message.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		audio.lookupStatusMessage = message;
	}
}
