/*
 * Fills the owner's track info fields from the item alone, leaving the name, summary, details and
 * extra fields empty, then shows dialog 2 after removing dialog 3.
 */
package com.MelteRex.Songs;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio529798 owner;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio529798 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.markTrack();
		owner.trackTitle = item.title;
		owner.trackInfoName = "";
		owner.trackInfoSummary = "";
		owner.trackInfoDetails = "";
		owner.trackInfoExtra = "";
		owner.trackDescription = item.description;
		owner.showTrackInfo();
		owner.trackInfoShown = true;

		owner.showDialog(2);
	}
}
