package com.draderen.onedirectiondailyoffical;

final class Audio472461$17
        implements TrackInfoListener {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461$17(Audio472461 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio472461.access$5300(owner);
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
        Audio472461.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio472461.access$5500(owner);
        owner.showDialog(2);
    }
}
