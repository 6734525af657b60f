/*
 * Final step for a downloaded track's info in Audio472457. showTrackDetails hands this listener
 * the tags on the main thread, and it turns them into dialog 2's lines through the activity's
 * renamed hooks.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472457_TrackInfoListener implements TrackInfoListener
{
    final Audio472457 activity;
    final AudioItem item;
    
    Audio472457_TrackInfoListener(final Audio472457 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 and shows dialog 2 once track info is ready. Null details become empty
     * strings, so no fields from the previous track stay visible.
     */
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        this.activity.removeDialog(3);
        // This cancels the downloader that delivered the details and clears the activity's
        // reference to it.
        this.activity.resetTrackState();
        this.activity.infoTitle = this.item.title;
        if (trackDetails != null) {
            this.activity.infoArtist = trackDetails.artist;
            this.activity.infoAlbum = trackDetails.album;
            this.activity.infoYear = trackDetails.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment is always blank, so showInfo leaves that line out.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackViews();
        // Set only after the views are updated.
        this.activity.trackInfoLoaded = true;
        // Playback stops only after the info is in place.
        this.activity.clearPlaybackState();
        this.activity.showDialog(2);
    }
}
