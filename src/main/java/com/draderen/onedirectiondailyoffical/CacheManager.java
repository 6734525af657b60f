package com.draderen.onedirectiondailyoffical;

public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
