/*
 * A PlaylistScreen that maps its current playlist onto getLastPlaylist and setLastPlaylist of
 * Audio528206_PlaylistManager. A lookup result returns via Audio528206_ItemResultCallback to
 * handleItemResult, and the success handlers write the track fields, call showTrackInfo(), then
 * set trackInfoChanged.
 */
package com.MelteRex.Songs;

import android.content.Intent;

/**
 * Lists its playlist through Audio528206_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio528206 extends PlaylistScreen {
	/**
	 * Holds the text of the last onMessage call with code -3 or -1.
	 */
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	boolean trackInfoChanged;

	public Audio528206() {
		super(Audio528206_PlaylistManager.class, Audio528206_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio528206_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio528206_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio528206_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	ItemLookup.ResultCallback createLookupCallback(AudioItem item) {
		return new Audio528206_ItemResultCallback(this, item);
	}

	void handleItemResult(AudioItem item, ItemResult result) {
		showResult(result, new Audio528206_TrackInfoLoadedCallback(this, item), new Audio528206_ShowTrackInfoRunnable(this, item), new Audio528206_TrackInfoErrorRunnable(this));
	}

	void showTrackInfo() {
		// Null first, then the six string fields in declaration order.
		showTrackInfo(null, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}
}
