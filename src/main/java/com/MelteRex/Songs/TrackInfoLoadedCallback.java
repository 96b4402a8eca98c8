/*
 * Copies a fetched TrackInfo into the owner's fields with the item's title and description, then
 * shows the info, marks the track and opens dialog 2 after removing dialog 3.
 */
package com.MelteRex.Songs;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio529798 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio529798 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoName = trackInfo.name;
			owner.trackInfoSummary = trackInfo.summary;
			owner.trackInfoDetails = trackInfo.details;
		}
		else
		{
			owner.trackInfoName = "";
			owner.trackInfoSummary = "";
			owner.trackInfoDetails = "";
		}
		owner.trackInfoExtra = "";
		owner.trackDescription = item.description;
		owner.showTrackInfo();
		owner.trackInfoShown = true;
		owner.markTrack();
		owner.showDialog(2);
	}
}
