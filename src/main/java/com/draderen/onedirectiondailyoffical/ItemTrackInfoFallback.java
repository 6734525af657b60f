/*
 * Runnable that removes dialog 3, stops download and playback, then fills the info fields from the
 * item's title and path alone, clearing artist, album, year and comment, and shows dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

final class ItemTrackInfoFallback implements Runnable {
	final Audio472455 audio;
	final AudioItem item;

	ItemTrackInfoFallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopDownload();
		audio.stopPlayback();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.updateTrackInfo();
		audio.infoDialogShown = true;
		audio.showDialog(2);
	}
}
