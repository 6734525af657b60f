/*
 * Receives the tags read from a downloaded track on the main thread and turns them into the
 * Audio471013 info dialog. It closes dialog 3 and cancels the downloader. It then fills the six
 * fields from the item and the tags, renders them with updateTrackInfo and opens dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio471013_TrackInfoListener implements TrackInfoListener {

    Audio471013_TrackInfoListener(Audio471013 audio471013, AudioItem audioitem) {
        Audio471013 = audio471013;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        Audio471013.removeDialog(3);
        Audio471013.stopDownload();
        Audio471013.trackName = item.title;
        // Null details blank the title, artist and album rather than keeping the previous track's
        // values. Name and description always come from the item.
        if (trackdetails != null) {
            Audio471013.trackTitle = trackdetails.title;
            Audio471013.trackArtist = trackdetails.artist;
            Audio471013.trackAlbum = trackdetails.album;
        } else {
            Audio471013.trackTitle = "";
            Audio471013.trackArtist = "";
            Audio471013.trackAlbum = "";
        }
        // The comment is blank in both cases, so showInfo leaves that line out.
        Audio471013.trackComment = "";
        Audio471013.trackDescription = item.description;
        Audio471013.updateTrackInfo();
        // The flag is set before dialog 2 is shown.
        Audio471013.trackInfoLoaded = true;
        // Here playback stops after the fields are filled, whereas the fallback stops it first.
        Audio471013.stopPlayback();
        Audio471013.showDialog(2);
    }

    final Audio471013 Audio471013;
    final AudioItem item;
}
