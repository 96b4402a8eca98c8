package com.MelteRex.Songs;

final class Audio528206_ShowTrackInfoRunnable implements Runnable {
	final Audio528206 outer;

	final AudioItem item;

	Audio528206_ShowTrackInfoRunnable(final Audio528206 outer
			, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Sets the same bare fields as a null trackInfo, but here markTrack() runs
		// before the fields change, not after.
		outer.removeDialog(3);
		// Clear the last track's info.
		outer.clearTrackInfo();
		outer.markTrack();

		// Display bare track info in a dialog.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.showTrackInfo();
		outer.trackInfoChanged = true;
		outer.showDialog(2);
	}
}
