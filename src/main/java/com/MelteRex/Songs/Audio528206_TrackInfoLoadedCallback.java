package com.MelteRex.Songs;

final class Audio528206_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio528206 outer;

	final AudioItem item;

	Audio528206_TrackInfoLoadedCallback(final Audio528206 outer
			, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// trackInfo may be null, and then the fields get empty strings, never null. All fields are
		// set before showTrackInfo(), and the flag before markTrack().
		outer.removeDialog(3);
		// Clear the last track's info.
		outer.clearTrackInfo();

		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}	
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.showTrackInfo();
		outer.trackInfoChanged = true;
		outer.markTrack();
		//  Display track info in a dialog.
		outer.showDialog(2);
	}
}
