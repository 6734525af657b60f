package com.draderen.onedirectiondailyoffical;

final class Audio472459$16 implements TrackInfoDownloader.DownloadCallback {
    final /* synthetic */ Audio472459 owner;
    final /* synthetic */ AudioItem val$item;
    
    Audio472459$16(final Audio472459 audio472459, final AudioItem val$item) {
        this.owner = audio472459;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloaded(final TrackInfo result) {
        // The finished download is passed on together with the item this callback was created for.
        Audio472459.access$3300(this.owner, this.val$item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 record the message. Every other error code is ignored here.
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.lastErrorMessage = message;
    }
}
