/*
 * Connects the shared audio screen to playlist 472459 and to Audio472459_PlaylistManager, and
 * creates this screen's download callback, fallback and error runnables. It overrides extraPrefix,
 * so the EXPAND request it sends when no playlist is saved names its resource ids under that
 * prefix. updateTrackInfo renders title, artist, album, description, comment and path in that
 * order.
 */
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
        return new Audio472459_DownloadCallback(this, item);
    }

    @Override
    Runnable newInfoWithoutDetails(AudioItem item) {
        return new Audio472459_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newDownloadFailure() {
        return new Audio472459_TrackInfoError(this);
    }

    // This manager names its extras with its own prefix.
    @Override
    String extraPrefix() {
        // This value prefixes the FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
        // TRACK_TYPES_RES_ID and SAVE_AFTER_EXPANDING keys. A receiver that reads other names
        // finds none of them.
        return "com.appmaker.onedirectiondailyoffical.PlaylistManager.extra.";
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo trackInfo) {
        showTrackDetails(trackInfo, new Audio472459_TrackInfoListener(this, item));
    }

    void updateTrackInfo() {
        showInfo(trackTitle, trackArtist, trackAlbum, trackDescription, trackComment, trackPath);
    }
}
