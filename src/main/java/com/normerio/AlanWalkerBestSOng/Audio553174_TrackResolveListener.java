/*
 * Routes a MetadataLoader resolve request for one AudioItem back to Audio553174. A resolved result
 * goes to showTrackInfo together with the item, and selected error codes record the failing uri in
 * lastBadUri.
 */
package com.normerio.AlanWalkerBestSOng;

/** Implementation of the metadata listener. */
final class Audio553174_TrackResolveListener implements MetadataLoader.ResolveListener
{

	final Audio553174 audio;

	Audio553174_TrackResolveListener(Audio553174 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onResolved(TrackMetadata trackinfo)
	{
		// The metadata is passed on unchanged, whatever the loader gave.
		audio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String uri, int errCode)
	{
		// Only error codes -3 and -1 (the uri never gives info) remember the request uri. Other
		// errors are dropped without any action.
		if (errCode == -3 || errCode == -1)
			audio.lastBadUri = uri;
	}

	final AudioItem item;
}
