package com.MelteRex.Songs;

import android.content.Intent;

/**
 * Lists its playlist through Audio528203_PlaylistManager, and shows a track's info from the fields below.
 */
public class Audio528203 extends PlaylistScreen {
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
		return new Audio528203$16(this, item);
	}

	static void access$3300(Audio528203 audio, AudioItem item, ItemResult result) {
		audio.showResult(result, new Audio528203$17(audio, item), new Audio528203$18(audio, item), new Audio528203$19(audio));
	}

	static void access$5300(Audio528203 audio) {
		audio.clearTrackInfo();
	}

	static void access$5100(Audio528203 audio) {
		audio.showTrackInfo(null, audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}

	static void access$5500(Audio528203 audio) {
		audio.markTrack();
	}
}
