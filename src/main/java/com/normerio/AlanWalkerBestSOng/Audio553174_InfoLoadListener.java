/*
 * Receives the result of a track-info task for one AudioItem and fills the Audio553174 screen's
 * track-info fields. The title and description come from the item, while artist, album and year
 * come from the metadata. It then shows dialog 2. Dialog 3 is removed and the track state is reset
 * first, so every field is written over from a reset start.
 */
package com.normerio.AlanWalkerBestSOng;

/** Implementation of the info listener. */
final class Audio553174_InfoLoadListener implements TrackInfoTask.Listener
{

	Audio553174_InfoLoadListener(Audio553174 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before the track state is reset and dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year become empty strings rather than null.
		if (trackmetadata != null)
		{
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blanked for every loaded track, and the description always comes
		// from the item, never from the metadata.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views are applied from the fields set above, so every field must be assigned first.
		audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here the refresh runs after the fields and showingTrackInfo are set.
		audio.refreshTrackInfoViews();
		audio.showDialog(2);
	}

	final Audio553174 audio;
	final AudioItem item;
}
