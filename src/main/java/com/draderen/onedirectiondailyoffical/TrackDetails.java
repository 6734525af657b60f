/*
 * Holds the five tag values of one track as public final fields, which the constructor sets once
 * in the order title, artist, album, year, description.
 */
package com.draderen.onedirectiondailyoffical;

/**
 * The tags of a track's file; the comment tag is its description.
 */
public class TrackDetails {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;

    public TrackDetails(String title, String artist, String album, String year, String description) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
    }
}
