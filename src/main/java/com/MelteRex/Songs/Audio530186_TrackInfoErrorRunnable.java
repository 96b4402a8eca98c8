/*
 * Error handler for showResult: removes dialog 3 and shows a long toast, leaving every info field
 * and showingTrackInfo unchanged.
 */
package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio530186_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio530186 owner;

  Audio530186_TrackInfoErrorRunnable(Audio530186 audio530186)
  {
    this.owner = audio530186;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
