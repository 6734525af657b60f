/*
 * Connects the shared audio screen to playlist 472455 and to Audio472455_PlaylistManager. For
 * track info requests it supplies ItemDownloadCallback, ItemTrackInfoFallback and
 * ItemTrackInfoError. updateTrackInfo renders title, artist, album, year, comment and path in that
 * order, so these are the lines dialog 2 shows, and showInfo drops any that are empty.
 */
package com.draderen.onedirectiondailyoffical;

import android.content.Intent;

public class Audio472455 extends AudioActivity {
    String failedFilename;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoDialogShown;

    public Audio472455() {
        super("472455", R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_types);
    }

    @Override
    String managerPrefix() {
        return Audio472455_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item) {
        return new ItemDownloadCallback(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new ItemTrackInfoFallback(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new ItemTrackInfoError(this);
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo trackInfo) {
        // Called with the downloaded file's info. ItemTrackInfoListener later receives the parsed
        // tags for this same item.
        showTrackDetails(trackInfo, new ItemTrackInfoListener(this, item));
    }

    void updateTrackInfo() {
        // The order of the arguments here sets the order of the lines in dialog 2.
        showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
