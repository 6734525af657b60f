/*
 * Posted to the main thread by requestTrackInfo's downloader when the download fails. The toast
 * uses the activity as its context, and no info field or flag changes.
 */
package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Audio472457_TrackInfoError implements Runnable
{
    final Audio472457 activity;
    
    Audio472457_TrackInfoError(final Audio472457 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
