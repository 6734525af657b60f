/*
 * requestTrackInfo uses this for "stream" items, which are never downloaded. It runs at once on
 * the calling thread, stops any download and playback, and fills the info from the item alone.
 */
package com.draderen.onedirectiondailyoffical;

/**
 * Fallback with no track details. Artist, album, year and comment are all set to "" by the chained
 * assignment, and title and description come from the item.
 */
final class Audio472457_TrackInfoFallback implements Runnable
{
    final Audio472457 activity;
    final AudioItem item;
    
    Audio472457_TrackInfoFallback(final Audio472457 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackState();
        this.activity.clearPlaybackState();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = (this.activity.infoAlbum = (this.activity.infoYear = (this.activity.infoComment = "")));
        this.activity.infoDescription = this.item.description;
        // Rendering comes before showDialog(2), so the dialog opens with this item's lines.
        this.activity.updateTrackViews();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
