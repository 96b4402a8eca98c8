/*
 * A PlaylistScreen whose current playlist and load intents come from static methods of
 * Audio528203_PlaylistManager. A lookup answers through Audio528203_ItemResultCallback into
 * handleItemResult, and the success handlers that showResult runs fill the track fields, call
 * showTrackInfo(), then set trackInfoReady.
 */
package com.MelteRex.Songs;

import android.content.Intent;

/**
 * Lists its playlist through Audio528203_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio528203 extends PlaylistScreen {
	/**
	 * Written only by Audio528203_ItemResultCallback.onMessage, for codes -3 and -1.
	 */
	String lookupMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;
	boolean trackInfoReady;

	public Audio528203() {
		super(Audio528203_PlaylistManager.class, Audio528203_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio528203_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio528203_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio528203_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	ItemLookup.ResultCallback createLookupCallback(AudioItem item) {
		return new Audio528203_ItemResultCallback(this, item);
	}

	void handleItemResult(AudioItem item, ItemResult result) {
		showResult(result, new Audio528203_TrackInfoLoadedCallback(this, item), new Audio528203_ShowTrackInfoRunnable(this, item), new Audio528203_TrackInfoErrorRunnable(this));
	}

	void showTrackInfo() {
		// Null goes first, followed by the six string fields in declaration order.
		showTrackInfo(null, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}
}
