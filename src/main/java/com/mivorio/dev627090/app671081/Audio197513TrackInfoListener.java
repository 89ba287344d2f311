/*
 * Fills the owner's track-info fields and then shows dialog 2 in place of dialog 3. The title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * empty when it is null. The shoutcast field is always cleared. showingTrackInfo is set before
 * refreshTrackInfoState runs.
 */
package com.mivorio.dev627090.app671081;

final class Audio197513TrackInfoListener implements TrackInfoListener
{

	Audio197513TrackInfoListener(Audio197513 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
	
	final Audio197513 owner;
	final AudioItem item;
	
}
