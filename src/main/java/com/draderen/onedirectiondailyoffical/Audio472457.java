/*
 * Connects the shared audio screen to playlist 472457 and to Audio472457_PlaylistManager. Its
 * helper classes call differently named hooks. applyTrackInfo takes a finished download, and
 * updateTrackViews renders title, artist, album, year, comment and description. resetTrackState
 * and clearPlaybackState wrap stopDownload and stopPlayback, so the helpers never call the base
 * methods themselves.
 */
package com.draderen.onedirectiondailyoffical;

import android.content.Intent;

public class Audio472457 extends AudioActivity {
    String downloadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;

    public Audio472457() {
        super("472457", R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_types);
    }

    @Override
    String managerPrefix() {
        return Audio472457_PlaylistManager.prefixName();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item) {
        return new Audio472457_DownloadCallback(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio472457_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio472457_TrackInfoError(this);
    }

    void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        showTrackDetails(trackInfo, new Audio472457_TrackInfoListener(this, item));
    }

    void updateTrackViews() {
        showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    /**
     * This only cancels and drops the downloader; the info fields and trackInfoLoaded stay as they
     * are.
     */
    void resetTrackState() {
        stopDownload();
    }

    /**
     * Releases the player, if any, and a later tap builds a new one.
     */
    void clearPlaybackState() {
        stopPlayback();
    }
}
