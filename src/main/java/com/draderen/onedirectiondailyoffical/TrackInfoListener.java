/*
 * Callback through which a screen receives the tags read from a track's downloaded file.
 */
package com.draderen.onedirectiondailyoffical;

public interface TrackInfoListener {
    /** Called on the main thread; details are null when the file has no tags to read. */
    void onTrackDetails(TrackDetails details);
}
