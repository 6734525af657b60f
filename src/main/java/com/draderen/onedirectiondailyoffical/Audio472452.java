/*
 * Sets up the shared audio screen for playlist 472452. The overrides send the prefix, the load
 * intent and the current playlist to Audio472452_PlaylistManager and create this screen's download
 * callback, fallback and error runnables. The helpers fill the string fields and set
 * trackInfoLoaded. updateTrackInfo passes name, title, artist, album, comment and description to
 * showInfo, and that is the line order in dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

import android.content.Intent;

public class Audio472452 extends AudioActivity {
    String errorMessage;
    String trackName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    public Audio472452() {
        super("472452", R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_types);
    }

    @Override
    String managerPrefix() {
        // The base class appends "broadcast." names and "action.EXPAND" straight onto this value.
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item) {
        return new Audio472452_DownloadCallback(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio472452_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio472452_TrackInfoError(this);
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo trackInfo) {
        showTrackDetails(trackInfo, new Audio472452_TrackInfoListener(this, item));
    }

    void updateTrackInfo() {
        showInfo(trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackDescription);
    }
}
