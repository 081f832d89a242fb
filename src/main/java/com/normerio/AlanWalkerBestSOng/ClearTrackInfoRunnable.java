/*
 * Closes dialog 3 of the given Audio553176 and shows a long toast saying the track info could not
 * be loaded.
 */
package com.normerio.AlanWalkerBestSOng;

import android.widget.Toast;

final class ClearTrackInfoRunnable
	implements Runnable
{

	ClearTrackInfoRunnable(Audio553176 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio553176 audio;
}
