/*
 * PlaylistScreen.showResult hands this the info when a lookup found some.
 */
package com.MelteRex.Songs;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
