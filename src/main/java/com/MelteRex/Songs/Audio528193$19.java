package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio528193$19
implements Runnable {
	final Audio528193 audio;

	Audio528193$19(Audio528193 audio528193) {
		this.audio = audio528193;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
