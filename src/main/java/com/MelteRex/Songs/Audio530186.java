/*
 * A PlaylistScreen whose current playlist and load intents come from static methods of
 * Audio530186_PlaylistManager. A lookup reports through Audio530186_ItemResultCallback into
 * handleItemResult, and the success handler that showResult runs fills the info fields, calls
 * showTrackInfo(), then sets showingTrackInfo.
 */
package com.MelteRex.Songs;

import android.content.Intent;

/**
 * Lists its playlist through Audio530186_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio530186 extends PlaylistScreen {
	String statusText;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoExtra;
	String infoDescription;
	/**
	 * Set true by both success handlers after showTrackInfo(); the error handler leaves it
	 * unchanged.
	 */
	boolean showingTrackInfo;

	public Audio530186() {
		super(Audio530186_PlaylistManager.class, Audio530186_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio530186_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio530186_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio530186_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	ItemLookup.ResultCallback createLookupCallback(AudioItem item) {
		return new Audio530186_ItemResultCallback(this, item);
	}

	void handleItemResult(AudioItem item, ItemResult result) {
		showResult(result, new Audio530186_TrackInfoLoadedCallback(this, item), new Audio530186_ShowTrackInfoRunnable(this, item), new Audio530186_TrackInfoErrorRunnable(this));
	}

	void showTrackInfo() {
		// Null first, then the six info strings in declaration order.
		showTrackInfo(null, infoTitle, infoArtist, infoAlbum, infoYear, infoExtra, infoDescription);
	}
}
