package com.MelteRex.Songs;

/**
 * What a track lookup found: the track's info, or null when its audio file is not there.
 */
class ItemResult {
	final TrackInfo info;

	ItemResult(TrackInfo info) {
		this.info = info;
	}
}
