/*
 * Error handler for showResult: removes dialog 3 and shows a long toast, without touching any
 * track field or trackInfoReady.
 */
package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio528203_TrackInfoErrorRunnable
implements Runnable {
	final Audio528203 audio;

	Audio528203_TrackInfoErrorRunnable(Audio528203 audio528203) {
		this.audio = audio528203;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
