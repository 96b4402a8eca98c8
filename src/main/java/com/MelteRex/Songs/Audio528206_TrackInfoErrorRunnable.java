package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio528206_TrackInfoErrorRunnable implements Runnable {
	final Audio528206 outer;

	Audio528206_TrackInfoErrorRunnable(final Audio528206 outer) {
		this.outer = outer;
	}

	/**
	 * Has no item, so it only removes the dialog and shows a long toast, using outer as the
	 * Context.
	 */
	@Override
	public final void run() {
		// Close the lookup progress dialog.
		outer.removeDialog(3);

		// Display a pop-up message.
		Toast.makeText(outer, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
