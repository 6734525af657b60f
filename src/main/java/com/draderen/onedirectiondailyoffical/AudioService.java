package com.draderen.onedirectiondailyoffical;

/**
 * Told of each playlist that a PlaylistManager loads or expands; it keeps the last one handed to
 * it. No player is written for it.
 */
public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
