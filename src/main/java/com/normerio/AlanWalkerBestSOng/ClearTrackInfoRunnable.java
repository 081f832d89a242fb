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
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio553176 audio;
}
