/*
 * Error handler for showResult: closes dialog 3 and shows a long toast, leaving every track field
 * and trackInfoReady unchanged.
 */
package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio528193_TrackInfoErrorRunnable
implements Runnable {
	final Audio528193 audio;

	Audio528193_TrackInfoErrorRunnable(Audio528193 audio528193) {
		this.audio = audio528193;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
