/*
 * Listener that, on receiving track details, removes dialog 3, stops the download, fills the info
 * fields from the item and details, stops playback and shows dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

final class ItemTrackInfoListener implements TrackInfoListener {
	final Audio472455 audio;
	final AudioItem item;

	ItemTrackInfoListener(Audio472455 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		audio.removeDialog(3);
		audio.stopDownload();
		audio.infoTitle = item.title;
		// Null details still open the dialog, with artist, album and year left blank.
		if (details != null) {
			audio.infoArtist = details.artist;
			audio.infoAlbum = details.album;
			audio.infoYear = details.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;

		audio.updateTrackInfo();

		audio.infoDialogShown = true;

		audio.stopPlayback();

		audio.showDialog(2);

	}

}
