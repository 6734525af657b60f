package com.draderen.onedirectiondailyoffical;

public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    String path = "";
    boolean downloaded;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
