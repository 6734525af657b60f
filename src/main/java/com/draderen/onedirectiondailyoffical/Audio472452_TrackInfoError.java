/*
 * Runs on the main thread after a failed download. It closes wait dialog 3 and shows a long toast,
 * and it leaves the info fields and dialog 2 untouched.
 */
package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class Audio472452_TrackInfoError implements Runnable {

    Audio472452_TrackInfoError(Audio472452 audio472452) {
        Audio472452 = audio472452;
    }

    @Override
    public final void run() {
        Audio472452.removeDialog(3);
        Toast.makeText(Audio472452, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio472452 Audio472452;
}
