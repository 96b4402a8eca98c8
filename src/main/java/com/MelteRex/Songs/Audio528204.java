/*
 * A PlaylistScreen backed by static methods of Audio528204_PlaylistManager for its current
 * playlist and load intents. Lookup results pass through Audio528204_ItemResultCallback to
 * handleItemResult, and the success handler that showResult runs fills artist, album, track, year,
 * genre and cover art before calling showTrackInfo().
 */
package com.MelteRex.Songs;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Lists its playlist through Audio528204_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio528204 extends PlaylistScreen {
	String lookupStatusMessage;
	String artist;
	String album;
	String track;
	String trackYear;
	String trackGenre;
	Bitmap trackCoverArt;
	boolean metadataLoaded;

	public Audio528204() {
		super(Audio528204_PlaylistManager.class, Audio528204_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio528204_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio528204_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio528204_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	ItemLookup.ResultCallback createLookupCallback(AudioItem item) {
		return new Audio528204_ItemResultCallback(this, item);
	}

	void handleItemResult(AudioItem item, ItemResult result) {
		showResult(result, new Audio528204_TrackInfoLoadedCallback(this, item), new Audio528204_ShowTrackInfoRunnable(this, item), new Audio528204_TrackInfoErrorRunnable(this));
	}

	void showTrackInfo() {
		// Cover art goes first, then the five string fields; the other screens pass null in that
		// place. Both success handlers leave trackGenre empty.
		showTrackInfo(trackCoverArt, artist, album, track, trackYear, trackGenre);
	}
}
