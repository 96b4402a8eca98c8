/*
 * A PlaylistScreen that keeps its current playlist through static methods of
 * Audio529798_PlaylistManager and gets load intents from its buildLoadIntent. Lookup callbacks and
 * the three showResult handlers are the unprefixed ItemResultCallback, TrackInfoLoadedCallback,
 * ShowTrackInfoRunnable and TrackInfoErrorRunnable, each given this screen.
 */
package com.MelteRex.Songs;

import android.content.Intent;

/**
 * Lists its playlist through Audio529798_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio529798 extends PlaylistScreen {
	String errorMessage;
	String trackTitle;
	String trackInfoName;
	String trackInfoSummary;
	String trackInfoDetails;
	String trackInfoExtra;
	String trackDescription;
	boolean trackInfoShown;

	public Audio529798() {
		super(Audio529798_PlaylistManager.class, Audio529798_PlaylistManager.getPrefix());
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio529798_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio529798_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio529798_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	ItemLookup.ResultCallback createLookupCallback(AudioItem item) {
		return new ItemResultCallback(this, item);
	}

	void handleItemResult(AudioItem item, ItemResult result) {
		showResult(result, new TrackInfoLoadedCallback(this, item), new ShowTrackInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
	}

	void showTrackInfo() {
		// Passes null first, then the six string fields after errorMessage in declaration order,
		// showing whatever values were last written.
		showTrackInfo(null, trackTitle, trackInfoName, trackInfoSummary, trackInfoDetails, trackInfoExtra, trackDescription);
	}
}
