package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio528203$19
implements Runnable {
	final Audio528203 audio;

	Audio528203$19(Audio528203 audio528203) {
		this.audio = audio528203;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
