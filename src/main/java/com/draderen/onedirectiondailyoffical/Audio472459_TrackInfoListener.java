/*
 * Turns the tags read from a downloaded track into Audio472459's info dialog. It runs on the main
 * thread after showTrackDetails, closes the wait dialog, cancels the downloader, fills the six
 * fields and opens dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472459_TrackInfoListener implements TrackInfoListener {
    final Audio472459 owner;
    final AudioItem item;
    
    Audio472459_TrackInfoListener(final Audio472459 audio472459, final AudioItem item) {
        this.owner = audio472459;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        // Cancels the downloader that delivered these details and clears the reference to it.
        this.owner.stopDownload();
        this.owner.trackTitle = this.item.title;
        // With no details, artist, album and description are blanked so that values from an
        // earlier track do not remain.
        if (trackDetails != null) {
            this.owner.trackArtist = trackDetails.artist;
            this.owner.trackAlbum = trackDetails.album;
            this.owner.trackDescription = trackDetails.description;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackDescription = "";
        }
        // The comment is always blank, so showInfo leaves that line out. The path always comes
        // from the item, not from the tags.
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.updateTrackInfo();
        // trackInfoReady is set before stopPlayback and showDialog(2), so both run with the flag
        // already true.
        this.owner.trackInfoReady = true;
        this.owner.stopPlayback();
        this.owner.showDialog(2);
    }
}
