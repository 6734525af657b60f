/*
 * Runs on the main thread after a failed download. It closes wait dialog 3 and shows a long toast,
 * and it leaves the info fields alone.
 */
package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class Audio472459_TrackInfoError implements Runnable {
    final Audio472459 owner;
    
    Audio472459_TrackInfoError(final Audio472459 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
