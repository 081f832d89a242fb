/*
 * Opens the track-info dialog (2) after closing dialog 3 when the tags could not be read, clearing
 * artist, album, year and shoutcast so no earlier track's values remain.
 */
package com.normerio.AlanWalkerBestSOng;

final class InfoFailureRunnable
	implements Runnable
{

	InfoFailureRunnable(Audio553176 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	public final void run()
	{
		// This fallback shows only the title and description. The refresh here comes before the
		// fields are set.
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.refreshTrackInfoViews();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		// Title and description come from the playlist item itself.
		audio.trackDescription = item.description;
		audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio553176 audio;
	final AudioItem item;
}
