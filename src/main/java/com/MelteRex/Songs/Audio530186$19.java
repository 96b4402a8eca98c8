package com.MelteRex.Songs;

import android.widget.Toast;

final class Audio530186$19
  implements Runnable
{
  final Audio530186 owner;

  Audio530186$19(Audio530186 audio530186)
  {
    this.owner = audio530186;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
