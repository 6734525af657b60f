/*
 * Passes the outcome of one track info download back to Audio472452. A finished download goes to
 * onTrackInfoDownloaded with the item this callback was made for, and only some status codes leave
 * a message behind.
 */
package com.draderen.onedirectiondailyoffical;

/**
 * Download callback for one item; a finished download is handed to the activity through
 * onTrackInfoDownloaded.
 */
final class Audio472452_DownloadCallback implements TrackInfoDownloader.DownloadCallback {

    Audio472452_DownloadCallback(Audio472452 audio472452, AudioItem audioitem) {
        Audio472452 = audio472452;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo) {
        Audio472452.onTrackInfoDownloaded(item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only a failed download and a missing file keep their message
        switch (i) {
            case TrackInfoDownloader.STATUS_NOT_FOUND:
            case TrackInfoDownloader.STATUS_FAILED:
                // Any other code leaves errorMessage untouched, so an earlier such message
                // survives.
                Audio472452.errorMessage = s;
                return;

            default:
                return;
        }
    }

    /**
     * Both references are set once in the constructor. A result that arrives late therefore still
     * applies to its own item, not to one requested later.
     */
    final Audio472452 Audio472452;
    final AudioItem item;
}
