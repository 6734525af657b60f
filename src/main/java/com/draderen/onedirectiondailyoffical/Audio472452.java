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
        return new Audio472452$16(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio472452$18(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio472452$19(this);
    }

    static void access$3300(Audio472452 activity, AudioItem item, TrackInfo trackInfo) {
        activity.showTrackDetails(trackInfo, new Audio472452$17(activity, item));
    }

    static void access$5100(Audio472452 activity) {
        activity.showInfo(activity.trackName, activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackComment, activity.trackDescription);
    }

    static void access$5300(Audio472452 activity) {
        activity.stopDownload();
    }

    static void access$5500(Audio472452 activity) {
        activity.stopPlayback();
    }
}
