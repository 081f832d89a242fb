/*
 * Runnable used when a track's info cannot be read. It removes dialog 3, resets the screen's track
 * state and opens dialog 2 with the item's own title and description; artist, album, year and
 * shoutcast are left blank.
 */
package com.normerio.AlanWalkerBestSOng;

final class Audio553174_InfoFailureRunnable
	implements Runnable
{

	Audio553174_InfoFailureRunnable(Audio553174 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	public final void run()
	{
		// This fallback shows only the title and description. Here the refresh runs before the
		// fields are set.
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// applyTrackInfoViews takes the field values assigned just above, so it has to follow
		// them; dialog 2 opens only after showingTrackInfo is set.
		audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio553174 audio;
	final AudioItem item;
}
