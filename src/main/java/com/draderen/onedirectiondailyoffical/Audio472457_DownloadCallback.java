/*
 * Carries the result of one track info download back to Audio472457. A finished download goes to
 * applyTrackInfo, and only two status codes leave a message in downloadError.
 */
package com.draderen.onedirectiondailyoffical;

/**
 * Download callback bound to one activity and the item it was created for.
 */
final class Audio472457_DownloadCallback implements TrackInfoDownloader.DownloadCallback
{
    final Audio472457 activity;
    final AudioItem item;
    
    Audio472457_DownloadCallback(final Audio472457 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final TrackInfo trackInfo) {
        // Track info is applied to the item captured at creation, not to whichever item is
        // current.
        this.activity.applyTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onStatus(final String error, final int code) {
        // only a missing file and a failed download keep the message
        if (code != TrackInfoDownloader.STATUS_NOT_FOUND && code != TrackInfoDownloader.STATUS_FAILED) {
            return;
        }
        // A later failure overwrites an earlier message, and a successful download does not clear
        // it.
        this.activity.downloadError = error;
    }
}
