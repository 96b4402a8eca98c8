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

	static void access$3300(Audio529798 audio, AudioItem item, ItemResult result) {
		audio.showResult(result, new TrackInfoLoadedCallback(audio, item), new ShowTrackInfoRunnable(audio, item), new TrackInfoErrorRunnable(audio));
	}

	static void access$5300(Audio529798 audio) {
		audio.clearTrackInfo();
	}

	static void access$5100(Audio529798 audio) {
		audio.showTrackInfo(null, audio.trackTitle, audio.trackInfoName, audio.trackInfoSummary, audio.trackInfoDetails, audio.trackInfoExtra, audio.trackDescription);
	}

	static void access$5500(Audio529798 audio) {
		audio.markTrack();
	}
}
