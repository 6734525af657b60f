/*
 * Pairs the URI a track came from with the local file it was downloaded to, and turns that file's
 * ID3 tags into a TrackDetails. readDetails opens and parses the file again with mp3agic on every
 * call, so each call does file I/O.
 */
package com.draderen.onedirectiondailyoffical;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * A track's file as TrackInfoDownloader got it.
 */
public class TrackInfo {
    public final String uri;
    public final File file;

    public TrackInfo(String uri, File file) {
        this.uri = uri;
        this.file = file;
    }

    /**
     * Reads the file's ID3 tags, version 2 before version 1; null when it has none or is no MP3.
     */
    public TrackDetails readDetails() {
        try {
            Mp3File mp3 = new Mp3File(file.getPath());
            // In mp3agic the ID3v2 tag type extends the ID3v1 interface, so one variable holds
            // either kind of tag.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag == null)
                return null;
            return new TrackDetails(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getYear(), tag.getComment());
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
    }
}
