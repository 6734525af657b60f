/*
 * Shows the info of an item that needs no download; requestTrackInfo uses it for "stream" items.
 * It closes dialog 3 and stops any download and playback. Title and description come from the item
 * and the other fields are blanked, so dialog 2 shows only those two lines.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio471013_TrackInfoFallback implements Runnable {

    Audio471013_TrackInfoFallback(Audio471013 audio471013, AudioItem audioitem) {
        Audio471013 = audio471013;
        item = audioitem;
    }

    @Override
    public final void run() {
        Audio471013.removeDialog(3);
        Audio471013.stopDownload();
        Audio471013.stopPlayback();
        Audio471013.trackName = item.title;
        Audio471013.trackTitle = "";
        Audio471013.trackArtist = "";
        Audio471013.trackAlbum = "";
        Audio471013.trackComment = "";
        Audio471013.trackDescription = item.description;
        Audio471013.updateTrackInfo();
        Audio471013.trackInfoLoaded = true;
        Audio471013.showDialog(2);
    }

    final Audio471013 Audio471013;
    final AudioItem item;
}
