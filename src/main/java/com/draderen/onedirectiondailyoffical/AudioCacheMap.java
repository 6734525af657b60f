package com.draderen.onedirectiondailyoffical;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by URI. The saver, loader and updater services read and write it on their
 * worker threads while the cache service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    MapListener mapListener;
    CacheManager.StatusListener statusListener;

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
                map.items.put(key, item);
            }
        }
        return map;
    }

    void write(File file) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    // Android points java.io.tmpdir at the app's cache directory.
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A new name for every download, so a download never finds an earlier file in its place.
    public String generateFileName(String key) {
        return System.currentTimeMillis() + "-" + Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * A new file replaces the item's earlier one, which is deleted.
     */
    public void setFileName(String key, String fileName) {
        CacheItem item = getOrAdd(key);
        String path = new File(getDirectory(), fileName).getPath();
        if (!path.equals(item.path)) {
            deleteFile(key, item.path);
            item.path = path;
            item.downloaded = false;
        }
    }

    /**
     * Adds the other map's items. An item downloaded here is not replaced by one that is not; a
     * replaced item's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item != null && item.downloaded && !entry.getValue().downloaded)
                continue;
            if (item != null && !item.path.equals(entry.getValue().path))
                deleteFile(entry.getKey(), item.path);
            items.put(entry.getKey(), entry.getValue());
        }
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (mapListener != null)
                mapListener.onFileDeleted(key, path, success);
        }
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = getOrAdd(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem.Status getStatus(String key) {
        return getCacheItem(key).status;
    }

    public void setDownloadComplete(String key, boolean complete) {
        getOrAdd(key).downloaded = complete;
    }

    public void setProgress(String key, int progress) {
        getOrAdd(key).progress = progress;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getCacheItem(key).downloaded;
    }

    public String getLocalPath(String key) {
        return getCacheItem(key).path;
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }
}
