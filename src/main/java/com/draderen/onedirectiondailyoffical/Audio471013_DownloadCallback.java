/*
 * Passes the results of one TrackInfoDownloader back to the Audio471013 screen that started it. A
 * finished download goes on together with the item this callback was built for, and a status
 * report only records a message.
 */
package com.draderen.onedirectiondailyoffical;

/**
 * Download callback for one item; a finished download is handed to the activity through
 * onTrackInfoDownloaded.
 */
final class Audio471013_DownloadCallback implements TrackInfoDownloader.DownloadCallback {

    Audio471013_DownloadCallback(Audio471013 audio471013, AudioItem audioitem) {
        Audio471013 = audio471013;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo) {
        Audio471013.onTrackInfoDownloaded(item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only a failed download and a missing file keep their message
        switch (i) {
            case TrackInfoDownloader.STATUS_NOT_FOUND:
            case TrackInfoDownloader.STATUS_FAILED:
                // Any other code leaves errorMessage untouched, so an earlier such message
                // survives.
                Audio471013.errorMessage = s;
                return;

            default:
                return;
        }
    }

    /**
     * Both references are fixed at construction. A late result therefore still names the item that
     * was long-pressed, even if another request has started since.
     */
    final Audio471013 Audio471013;
    final AudioItem item;
}
