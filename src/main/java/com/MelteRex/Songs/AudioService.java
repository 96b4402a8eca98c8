package com.MelteRex.Songs;

/**
 * Keeps the playlist that the playlist managers last reported as loaded. Nothing here plays audio.
 */
final class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The expanded playlist replaces the compact one it was made from, so that one is let go.
	 */
	static void onPlaylistExpanded(Playlist original) {
		if (playlist == original) {
			playlist = null;
		}
	}
}
