package com.draderen.onedirectiondailyoffical;

final class Audio472459$17 implements TrackInfoListener {
    final /* synthetic */ Audio472459 owner;
    final /* synthetic */ AudioItem val$item;
    
    Audio472459$17(final Audio472459 audio472459, final AudioItem val$item) {
        this.owner = audio472459;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio472459.access$5300(this.owner);
        this.owner.trackTitle = this.val$item.title;
        // With no details, artist, album and description are blanked so that values from an
        // earlier track do not remain.
        if (trackDetails != null) {
            this.owner.trackArtist = trackDetails.artist;
            this.owner.trackAlbum = trackDetails.album;
            this.owner.trackDescription = trackDetails.description;
        }
        else {
            final Audio472459 owner = this.owner;
            final String empty = "";
            owner.trackArtist = empty;
            owner.trackAlbum = empty;
            owner.trackDescription = empty;
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.val$item.path;
        Audio472459.access$5100(this.owner);
        final Audio472459 owner2 = this.owner;
        // trackInfoReady is set before access$5500 and showDialog(2), so both run with the flag
        // already true.
        owner2.trackInfoReady = true;
        Audio472459.access$5500(owner2);
        this.owner.showDialog(2);
    }
}
