/*
 * Posted to the main thread when a download fails. It closes the wait dialog 3 and shows a long
 * toast, and it leaves every info field unchanged.
 */
package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class Audio471013_TrackInfoError implements Runnable {

    Audio471013_TrackInfoError(Audio471013 audio471013) {
        Audio471013 = audio471013;
    }

    @Override
    public final void run() {
        Audio471013.removeDialog(3);
        Toast.makeText(Audio471013, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio471013 Audio471013;
}
