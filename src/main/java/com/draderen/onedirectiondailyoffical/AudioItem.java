package com.draderen.onedirectiondailyoffical;

/**
 * One track of a screen's playlist, as its list shows it.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
