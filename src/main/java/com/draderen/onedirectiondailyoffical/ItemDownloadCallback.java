package com.draderen.onedirectiondailyoffical;

final class ItemDownloadCallback implements TrackInfoDownloader.DownloadCallback {
	final Audio472455 audio;
	final AudioItem item;

	ItemDownloadCallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		audio.onTrackInfoDownloaded(item, trackInfo);
	}

	@Override
	public final void onStatus(String filename, int errorCode) {
		// Only a failed download and a missing file record the failed filename; every other code is ignored.
		if (TrackInfoDownloader.STATUS_FAILED == errorCode
				|| TrackInfoDownloader.STATUS_NOT_FOUND == errorCode) {
			audio.failedFilename = filename;
		}
	}

}
