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
        return new Audio471013$16(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio471013$18(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio471013$19(this);
    }

    static void access$3300(Audio471013 activity, AudioItem item, TrackInfo trackInfo) {
        activity.showTrackDetails(trackInfo, new Audio471013$17(activity, item));
    }

    static void access$5100(Audio471013 activity) {
        activity.showInfo(activity.trackName, activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackComment, activity.trackDescription);
    }

    static void access$5300(Audio471013 activity) {
        activity.stopDownload();
    }

    static void access$5500(Audio471013 activity) {
        activity.stopPlayback();
    }
}
