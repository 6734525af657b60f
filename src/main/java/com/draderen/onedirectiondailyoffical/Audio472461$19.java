package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class Audio472461$19 implements Runnable {
    final Audio472461 owner;

    Audio472461$19(Audio472461 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
