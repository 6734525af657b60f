/*
 * Fills Audio472459's info for an item with no downloaded details, as requestTrackInfo does for
 * "stream" items, and opens dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472459_TrackInfoFallback implements Runnable {
    final Audio472459 owner;
    final AudioItem item;
    
    Audio472459_TrackInfoFallback(final Audio472459 audio472459, final AudioItem item) {
        this.owner = audio472459;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same steps as the track-info callback, but with no details available.
        this.owner.removeDialog(3);
        this.owner.stopDownload();
        // Unlike the track-info callback, stopPlayback runs here before the fields are filled and
        // before trackInfoReady is set.
        this.owner.stopPlayback();
        // Only the title and the path come from the item. The description stays blank here, and
        // the item's own description is not used.
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackDescription = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        // This must render before showDialog(2) so that the dialog shows these lines.
        this.owner.updateTrackInfo();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
