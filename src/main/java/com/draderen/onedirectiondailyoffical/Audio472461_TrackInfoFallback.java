/*
 * Shows Audio472461's info for an item that needs no download, as requestTrackInfo does for
 * "stream" items. It runs at once on the calling thread.
 */
package com.draderen.onedirectiondailyoffical;

final class Audio472461_TrackInfoFallback implements Runnable {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461_TrackInfoFallback(Audio472461 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Used when no details are available: the title and path come from the item and the other
        // fields are blank.
        owner.removeDialog(3);
        owner.stopDownload();
        // Unlike the details path, stopPlayback runs here before the fields are set.
        owner.stopPlayback();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        // Rendering first means dialog 2 opens with this item's lines. The item's description is
        // not among them.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
