/*
 * Passes the outcome of one track info download to Audio472461, for the item this callback was
 * created for.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472461_DownloadCallback implements TrackInfoDownloader.DownloadCallback {
    /**
     * Both fields are final and set once, so each download keeps its own activity and item.
     */
    final Audio472461 owner;

    final AudioItem item;

    Audio472461_DownloadCallback(Audio472461 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo) {
        // The result is forwarded to the owning activity together with the item that was asked
        // for.
        owner.onTrackInfoDownloaded(item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only a missing file and a failed download keep their message in downloadMessage. All other statuses are
        // ignored.
        switch (i) {
            case TrackInfoDownloader.STATUS_NOT_FOUND:
            case TrackInfoDownloader.STATUS_FAILED:
                // A later failure replaces the earlier text, and nothing here clears it.
                owner.downloadMessage = s;
                break;
            default:
                break;
        }
    }
}
