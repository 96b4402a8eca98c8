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
		return new Audio528193$16(this, item);
	}

	static void access$3300(Audio528193 audio, AudioItem item, ItemResult result) {
		audio.showResult(result, new Audio528193$17(audio, item), new Audio528193$18(audio, item), new Audio528193$19(audio));
	}

	static void access$5300(Audio528193 audio) {
		audio.clearTrackInfo();
	}

	static void access$5100(Audio528193 audio) {
		audio.showTrackInfo(null, audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}

	static void access$5500(Audio528193 audio) {
		audio.markTrack();
	}
}
