package com.draderen.onedirectiondailyoffical;

final class Audio472459$18 implements Runnable {
    final /* synthetic */ Audio472459 owner;
    final /* synthetic */ AudioItem val$item;
    
    Audio472459$18(final Audio472459 audio472459, final AudioItem val$item) {
        this.owner = audio472459;
        this.val$item = val$item;
    }
    
    @Override // java.lang.Runnable
    public final void run() {
        // Same steps as the track-info callback, but with no details available.
        this.owner.removeDialog(3);
        Audio472459.access$5300(this.owner);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled and
        // before trackInfoReady is set.
        Audio472459.access$5500(this.owner);
        this.owner.trackTitle = this.val$item.title;
        final Audio472459 owner = this.owner;
        final String empty = "";
        owner.trackArtist = empty;
        owner.trackAlbum = empty;
        owner.trackDescription = empty;
        owner.trackComment = empty;
        owner.trackPath = this.val$item.path;
        Audio472459.access$5100(this.owner);
        final Audio472459 owner2 = this.owner;
        owner2.trackInfoReady = true;
        owner2.showDialog(2);
    }
}
