/*
 * Fills Audio472452's info for an item that needs no download, as requestTrackInfo does for
 * "stream" items. The name and description come from the item, and title, artist, album and
 * comment are blank. The waiting dialog, any download and any playback are stopped before dialog 2
 * opens.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472452_TrackInfoFallback implements Runnable {

    Audio472452_TrackInfoFallback(Audio472452 audio472452, AudioItem audioitem) {
        Audio472452 = audio472452;
        item = audioitem;
    }

    @Override
    public final void run() {
        Audio472452.removeDialog(3);
        Audio472452.stopDownload();
        Audio472452.stopPlayback();
        Audio472452.trackName = item.title;
        Audio472452.trackTitle = "";
        Audio472452.trackArtist = "";
        Audio472452.trackAlbum = "";
        Audio472452.trackComment = "";
        Audio472452.trackDescription = item.description;
        Audio472452.updateTrackInfo();
        Audio472452.trackInfoLoaded = true;
        Audio472452.showDialog(2);
    }

    final Audio472452 Audio472452;
    final AudioItem item;
}
