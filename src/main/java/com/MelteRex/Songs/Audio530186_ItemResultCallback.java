/*
 * Ties one AudioItem to a lookup: onResult hands the result and that item to the owner's
 * handleItemResult.
 */
package com.MelteRex.Songs;

final class Audio530186_ItemResultCallback
  implements ItemLookup.ResultCallback
{
  final Audio530186 owner;
  final AudioItem item;

  Audio530186_ItemResultCallback(Audio530186 audio530186, AudioItem audioItem)
  {
    this.owner = audio530186;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    owner.handleItemResult(item, result);
  }

  /**
   * For -3 and -1, the text is kept in owner.statusText. Every other value is ignored.
   */
  @Override
  public final void onMessage(String message, int errorCode)
  {
    switch (errorCode) {
    case -3:
    // Shares the assignment with -3, so the newest such message replaces the previous one.
    case -1:
      owner.statusText = message;
      break;
    default:
      break;
    }
  }
}
