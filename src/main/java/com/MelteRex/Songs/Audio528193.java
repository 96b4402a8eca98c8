/*
 * A PlaylistScreen that keeps its current playlist and builds load intents through static methods
 * of Audio528193_PlaylistManager. Lookups report back through Audio528193_ItemResultCallback to
 * handleItemResult, whose three showResult handlers write the track fields below and then call
 * showTrackInfo().
 */
package com.MelteRex.Songs;

import android.content.Intent;

/**
 * Lists its playlist through Audio528193_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio528193 extends PlaylistScreen {
	String lookupMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;
	boolean trackInfoReady;

	public Audio528193() {
		super(Audio528193_PlaylistManager.class, Audio528193_PlaylistManager.getPrefix());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio528193_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio528193_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio528193_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	ItemLookup.ResultCallback createLookupCallback(AudioItem item) {
		return new Audio528193_ItemResultCallback(this, item);
	}

	void handleItemResult(AudioItem item, ItemResult result) {
		// New handlers are built for each result, each holding this item, so whichever one runs
		// fills the fields from that item.
		showResult(result, new Audio528193_TrackInfoLoadedCallback(this, item), new Audio528193_ShowTrackInfoRunnable(this, item), new Audio528193_TrackInfoErrorRunnable(this));
	}

	void showTrackInfo() {
		// Passes null first, then the six string fields in declaration order.
		showTrackInfo(null, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}
}
