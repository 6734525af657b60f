/*
 * Sets up the shared audio screen for playlist 471013. The constructor passes the playlist id and
 * four array resources to AudioActivity, and the overrides send playlist loading and storage to
 * Audio471013_PlaylistManager. They also create this screen's download callback, its fallback and
 * its error runnables. Those helpers write the string fields and the flag. updateTrackInfo hands
 * the six fields to showInfo in a fixed order, and that order is the order of the lines in dialog
 * 2.
 */
package com.draderen.onedirectiondailyoffical;

import android.content.Intent;

public class Audio471013 extends AudioActivity {
    String errorMessage;
    String trackName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    public Audio471013() {
        super("471013", R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_types);
    }

    @Override
    String managerPrefix() {
        // The prefix is a literal string. The base class appends "broadcast." names and
        // "action.EXPAND" to it directly, so it must keep its trailing dot.
        return "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.";
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item) {
        return new Audio471013_DownloadCallback(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio471013_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio471013_TrackInfoError(this);
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo trackInfo) {
        showTrackDetails(trackInfo, new Audio471013_TrackInfoListener(this, item));
    }

    void updateTrackInfo() {
        showInfo(trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackDescription);
    }
}
