/*
 * Connects the shared audio screen to playlist 472461 and to Audio472461_PlaylistManager, and
 * creates its download callback, fallback and error runnables. Those helpers fill the info fields.
 * updateTrackInfo renders them as title, artist, album, year, comment and path, which is the line
 * order in dialog 2, and blank ones are dropped. downloadMessage keeps the latest failure text,
 * and showingTrackInfo is set once the dialog is filled.
 */
package com.draderen.onedirectiondailyoffical;

import android.content.Intent;

public class Audio472461 extends AudioActivity {
    String downloadMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    public Audio472461() {
        super("472461", R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_types);
    }

    @Override
    String managerPrefix() {
        return Audio472461_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item) {
        return new Audio472461_DownloadCallback(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio472461_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio472461_TrackInfoError(this);
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo trackInfo) {
        // The listener is built for the same item, so the tags land in this screen's fields.
        showTrackDetails(trackInfo, new Audio472461_TrackInfoListener(this, item));
    }

    void updateTrackInfo() {
        showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
