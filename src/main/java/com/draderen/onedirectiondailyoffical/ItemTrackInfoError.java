/*
 * Runnable that removes the activity's dialog 3 and shows the unable-to-get-track-info string as a
 * long toast.
 */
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
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
