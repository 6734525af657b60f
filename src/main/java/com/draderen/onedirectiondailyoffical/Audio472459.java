package com.draderen.onedirectiondailyoffical;

import android.content.Intent;

public class Audio472459 extends AudioActivity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDescription;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;

    public Audio472459() {
        super("472459", R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_types);
    }

    @Override
    String managerPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item) {
        return new Audio472459$16(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio472459$18(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio472459$19(this);
    }

    // This manager names its extras with its own prefix.
    @Override
    String extraPrefix() {
        return "com.appmaker.onedirectiondailyoffical.PlaylistManager.extra.";
    }

    static void access$3300(Audio472459 activity, AudioItem item, TrackInfo trackInfo) {
        activity.showTrackDetails(trackInfo, new Audio472459$17(activity, item));
    }

    static void access$5100(Audio472459 activity) {
        activity.showInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackDescription, activity.trackComment, activity.trackPath);
    }

    static void access$5300(Audio472459 activity) {
        activity.stopDownload();
    }

    static void access$5500(Audio472459 activity) {
        activity.stopPlayback();
    }
}
