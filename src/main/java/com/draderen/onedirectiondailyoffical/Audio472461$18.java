package com.draderen.onedirectiondailyoffical;

final class Audio472461$18 implements Runnable {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461$18(Audio472461 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Used when no details are available: the title and path come from the item and the other
        // fields are blank.
        owner.removeDialog(3);
        Audio472461.access$5300(owner);
        // Unlike the details path, access$5500 runs here before the fields are set.
        Audio472461.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio472461.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
