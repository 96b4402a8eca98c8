package com.MelteRex.Songs;

final class Audio530186$16
  implements ItemLookup.ResultCallback
{
  final Audio530186 owner;
  final AudioItem item;

  Audio530186$16(Audio530186 audio530186, AudioItem audioItem)
  {
    this.owner = audio530186;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    Audio530186.access$3300(owner, item, result);
  }

  /**
   * For -3 and -1, the text is kept in owner.statusText. Every other value is ignored.
   */
  @Override
  public final void onMessage(String filter, int flags)
  {
    switch (flags) {
    case -3:
    case -1:
      owner.statusText = filter;
      break;
    case -2:
    default:
      break;
    }
  }
}
