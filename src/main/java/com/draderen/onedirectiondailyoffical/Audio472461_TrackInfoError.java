/*
 * Runs on the main thread when a download fails. It closes wait dialog 3 and shows a long toast.
 */
package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class Audio472461_TrackInfoError implements Runnable {
    final Audio472461 owner;

    Audio472461_TrackInfoError(Audio472461 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
