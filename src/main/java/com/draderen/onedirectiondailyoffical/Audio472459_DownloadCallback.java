/*
 * Ties one track info download to Audio472459 and to the item it was started for. Results go to
 * onTrackInfoDownloaded, and selected failures leave their text in lastErrorMessage.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472459_DownloadCallback implements TrackInfoDownloader.DownloadCallback {
    /**
     * These are final and set once, so a late result still names the item it was created for, even
     * after another request.
     */
    final Audio472459 owner;
    final AudioItem item;
    
    Audio472459_DownloadCallback(final Audio472459 audio472459, final AudioItem item) {
        this.owner = audio472459;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final TrackInfo result) {
        // The finished download is passed on together with the item this callback was created for.
        this.owner.onTrackInfoDownloaded(this.item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only a missing file and a failed download record the message. Every other error code is ignored here.
        if (code != TrackInfoDownloader.STATUS_NOT_FOUND && code != TrackInfoDownloader.STATUS_FAILED) {
            return;
        }
        this.owner.lastErrorMessage = message;
    }
}
