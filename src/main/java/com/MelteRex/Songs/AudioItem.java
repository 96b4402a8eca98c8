package com.MelteRex.Songs;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One track of a playlist. The artist and cover art are not in the playlist definition: a track
 * lookup reads them from the audio file's tags.
 */
class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	final String path;
	final String title;
	final String description;
	final String trackType;
	String artist;
	transient Bitmap coverArt;

	AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The list of tracks shows this. */
	@Override
	public String toString() {
		return title;
	}
}
