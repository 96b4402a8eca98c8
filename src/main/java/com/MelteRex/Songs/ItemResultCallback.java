/*
 * Passes each lookup result to the owner together with the item captured at construction, and
 * records the message for two error codes.
 */
package com.MelteRex.Songs;

final class ItemResultCallback implements ItemLookup.ResultCallback
{
	final Audio529798 owner;
	final AudioItem item;
	ItemResultCallback(Audio529798 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult track)
	{
		owner.handleItemResult(item, track);
	}

	@Override
	public final void onMessage(String message, int errorCode)
	{
		switch (errorCode)
		{
			case -1:
				owner.errorMessage = message;
				break;
			case -3:
				owner.errorMessage = message;
				break;
			// Any other code drops the message.
			default:
		}
	}
}
