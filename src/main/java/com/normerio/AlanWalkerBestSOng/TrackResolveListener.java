/*
 * Ties a metadata resolve to one screen and one item: a result goes to the screen's showTrackInfo
 * for that item, and an error may mark the uri on the screen.
 */
package com.normerio.AlanWalkerBestSOng;

final class TrackResolveListener
	implements MetadataLoader.ResolveListener
{

	TrackResolveListener(Audio553176 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onResolved(TrackMetadata trackinfo)
	{
		audio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String uri, int errCode)
	{
		// Only error codes -3 and -1 (the uri never gives info) remember the request uri. Other
		// errors are ignored.
		if (errCode == -3 || errCode == -1)
			audio.lastBadUri = uri;
	}

	final Audio553176 audio;
	final AudioItem item;
}
