package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio472457$19 implements Runnable
{
    final Audio472457 activity;
    
    Audio472457$19(final Audio472457 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
