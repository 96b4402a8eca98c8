package com.MelteRex.Songs;

/**
 * Forwards a lookup result, with its item, to the outer object.
 */
final class Audio528206_ItemResultCallback implements ItemLookup.ResultCallback {
	final Audio528206 outer;

	final AudioItem item;

	Audio528206_ItemResultCallback(final Audio528206 outer
			, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ItemResult result) {
		outer.handleItemResult(item, result);
	}

	@Override
	public final void onMessage(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 store the message on outer; any other code is dropped silently.
		switch (errorCode) {
			case -3:
				outer.errorMessage = errorMessage;
				break;
				
			case -1:
				outer.errorMessage = errorMessage;
				break;
	
			default:
				// Other error codes are ignored.
				break;
		}
	}
}
