/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string in a long toast,
 * using the owner as its Context.
 */
package com.MelteRex.Songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio529798 owner;

	TrackInfoErrorRunnable(Audio529798 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed before the message appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
