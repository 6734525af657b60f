package com.draderen.onedirectiondailyoffical;

/**
 * Download callback for one item; a finished download is handed to the activity through
 * access$3300.
 */
final class Audio472452$16 implements TrackInfoDownloader.DownloadCallback {

    Audio472452$16(Audio472452 audio472452, AudioItem audioitem) {
        Audio472452 = audio472452;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo) {
        Audio472452.access$3300(Audio472452, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only the codes -1 and -3 keep their message
        switch (i) {
            case -3:
            case -1:
                // Any other code leaves errorMessage untouched, so an earlier -1 or -3 message
                // survives.
                Audio472452.errorMessage = s;
                return;

            default:
                return;
        }
    }

    final Audio472452 Audio472452;
    final AudioItem item;
}
