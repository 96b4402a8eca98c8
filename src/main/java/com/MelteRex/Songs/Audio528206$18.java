package com.MelteRex.Songs;

final class Audio528206$18 implements Runnable {
	final Audio528206 outer;

	final AudioItem item;

	Audio528206$18(final Audio528206 outer
			, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Sets the same bare fields as a null trackInfo, but here updatePlaybackState() runs
		// before the fields change, not after.
		outer.removeDialog(3);
		// Clear the download progress indicator.
		outer.clearDownloadProgress();
		outer.updatePlaybackState();

		// Display bare track info in a dialog.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.setTrackMetadata();
		outer.trackInfoChanged = true;
		outer.showDialog(2);
	}
}
