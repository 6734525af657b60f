package com.draderen.onedirectiondailyoffical;

/**
 * Download callback for one item; a finished download is handed to the activity through
 * access$3300.
 */
final class Audio471013$16 implements TrackInfoDownloader.DownloadCallback {

    Audio471013$16(Audio471013 audio471013, AudioItem audioitem) {
        Audio471013 = audio471013;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo) {
        Audio471013.access$3300(Audio471013, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // only the codes -1 and -3 keep their message
        switch (i) {
            case -3:
            case -1:
                // Any other code leaves errorMessage untouched, so an earlier -1 or -3 message
                // survives.
                Audio471013.errorMessage = s;
                return;

            default:
                return;
        }
    }

    final Audio471013 Audio471013;
    final AudioItem item;
}
