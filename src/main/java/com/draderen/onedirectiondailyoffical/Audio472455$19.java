package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class ItemTrackInfoError implements Runnable {
	final Audio472455 audio;

	ItemTrackInfoError(Audio472455 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

}
