package com.draderen.onedirectiondailyoffical;

final class Audio472461$16 implements TrackInfoDownloader.DownloadCallback {
    final Audio472461 owner;

    final AudioItem item;

    Audio472461$16(Audio472461 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo) {
        // The result is forwarded to the owning activity together with the item that was asked
        // for.
        Audio472461.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 keep their message in downloadMessage. All other statuses are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                owner.downloadMessage = s;
                break;
            default:
                break;
        }
    }
}
