/*
 * Receives the tags read from a downloaded track on the main thread, after showTrackDetails, and
 * fills Audio472461's info. The title and path come from the item, and artist, album and year come
 * from the tags.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472461_TrackInfoListener
        implements TrackInfoListener {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461_TrackInfoListener(Audio472461 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.stopDownload();
        owner.infoTitle = item.title;
        // Null details leave artist, album and year blank instead of failing.
        if (trackdetails != null) {
            owner.infoArtist = trackdetails.artist;
            owner.infoAlbum = trackdetails.album;
            owner.infoYear = trackdetails.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment field is always cleared, whether or not details arrived.
        owner.infoComment = "";
        owner.infoPath = item.path;
        // This renders before showDialog(2), so the dialog opens with these lines and not with the
        // previous track's.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        // Playback stops only after the fields are set, which is the reverse of the fallback's
        // order.
        owner.stopPlayback();
        owner.showDialog(2);
    }
}
