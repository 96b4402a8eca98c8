/*
 * On run, closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio528204_TrackInfoErrorRunnable implements Runnable {

	final Audio528204 audio;


	Audio528204_TrackInfoErrorRunnable (Audio528204 audio) {
		this.audio = audio;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
