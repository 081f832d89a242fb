/*
 * Runnable for the Audio553174 screen that removes its dialog 3 and shows a long toast saying the
 * track info could not be read.
 */
package com.normerio.AlanWalkerBestSOng;

import android.widget.Toast;

final class Audio553174_ClearTrackInfoRunnable
	implements Runnable
{

	Audio553174_ClearTrackInfoRunnable(Audio553174 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio553174 audio;
}
