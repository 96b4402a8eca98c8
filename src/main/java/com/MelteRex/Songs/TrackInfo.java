/*
 * Copies a track's tags out of an already opened MediaMetadataRetriever into final strings, so
 * they outlive the retriever, which ItemLookup releases right after.
 */
package com.MelteRex.Songs;

import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

/**
 * A track's info as its audio file's tags give it. A missing tag is an empty string.
 */
class TrackInfo {
	final String artist;
	final String album;
	final String year;
	final String track;
	final String genre;
	final String name;
	final String summary;
	final String details;

	TrackInfo(MediaMetadataRetriever tags) {
		artist = tag(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(tags, MediaMetadataRetriever.METADATA_KEY_YEAR);
		track = tag(tags, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		genre = tag(tags, MediaMetadataRetriever.METADATA_KEY_GENRE);
		name = tag(tags, MediaMetadataRetriever.METADATA_KEY_TITLE);
		// The summary field holds the composer tag.
		summary = tag(tags, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
		String duration = tag(tags, MediaMetadataRetriever.METADATA_KEY_DURATION);
		// The duration tag is in milliseconds, so 185400 becomes 185 seconds and is shown as 3:05.
		// A non-numeric value throws NumberFormatException, which ItemLookup reports with code -1.
		details = duration.isEmpty() ? "" : DateUtils.formatElapsedTime(Long.parseLong(duration) / 1000);
	}

	private static String tag(MediaMetadataRetriever tags, int key) {
		String value = tags.extractMetadata(key);
		return value != null ? value : "";
	}
}
