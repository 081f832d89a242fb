/*
 * Handles a finished tag lookup: closes dialog 3, resets the activity's track state, fills its
 * fields from the item and the loaded metadata, updates the views and opens dialog 2.
 */
package com.normerio.AlanWalkerBestSOng;

/** Implementation of the info listener. */
final class InfoLoadListener implements TrackInfoTask.Listener
{

	InfoLoadListener(Audio553176 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata data)
	{
		audio.removeDialog(3);
		audio.resetTrackState();
		// The title always comes from the playlist item, never from the tags; only artist, album
		// and year come from data.
		audio.trackTitle = item.title;
		// Missing metadata leaves artist, album and year as empty strings rather than null.
		if (data != null)
		{
			audio.trackArtist = data.artist;
			audio.trackAlbum = data.album;
			audio.trackYear = data.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The views are applied after every field is assigned, and then refreshed once
		// showingTrackInfo is set.
		audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		audio.showDialog(2);
	}

	final Audio553176 audio;
	final AudioItem item;
}
