/*
 * Receives on the main thread the tags read from a downloaded track and builds Audio472452's info
 * from them. It closes dialog 3 and cancels the downloader. It takes the name and description from
 * the item and title, artist and album from the tags, renders them, and opens dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472452_TrackInfoListener implements TrackInfoListener {

    Audio472452_TrackInfoListener(Audio472452 audio472452, AudioItem audioitem) {
        Audio472452 = audio472452;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        Audio472452.removeDialog(3);
        Audio472452.stopDownload();
        Audio472452.trackName = item.title;
        // Null details blank the title, artist and album rather than keeping the previous track's
        // values. Name and description always come from the item.
        if (trackdetails != null) {
            Audio472452.trackTitle = trackdetails.title;
            Audio472452.trackArtist = trackdetails.artist;
            Audio472452.trackAlbum = trackdetails.album;
        } else {
            Audio472452.trackTitle = "";
            Audio472452.trackArtist = "";
            Audio472452.trackAlbum = "";
        }
        // The comment is always cleared, so that line never appears in dialog 2.
        Audio472452.trackComment = "";
        Audio472452.trackDescription = item.description;
        Audio472452.updateTrackInfo();
        // The flag is set before dialog 2 is shown.
        Audio472452.trackInfoLoaded = true;
        // Playback stops only after the info is in place, which is the reverse of the fallback's
        // order.
        Audio472452.stopPlayback();
        Audio472452.showDialog(2);
    }

    final Audio472452 Audio472452;
    final AudioItem item;
}
