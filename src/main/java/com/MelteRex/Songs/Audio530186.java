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
		return new Audio530186$16(this, item);
	}

	static void access$3300(Audio530186 audio, AudioItem item, ItemResult result) {
		audio.showResult(result, new Audio530186$17(audio, item), new Audio530186$18(audio, item), new Audio530186$19(audio));
	}

	static void access$5300(Audio530186 audio) {
		audio.clearTrackInfo();
	}

	static void access$5100(Audio530186 audio) {
		audio.showTrackInfo(null, audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoYear, audio.infoExtra, audio.infoDescription);
	}

	static void access$5500(Audio530186 audio) {
		audio.markTrack();
	}
}
