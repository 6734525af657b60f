package com.draderen.onedirectiondailyoffical;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
    final /* synthetic */ Audio472459 owner;
    
    Audio472459$19(final Audio472459 owner) {
        this.owner = owner;
    }
    
    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
