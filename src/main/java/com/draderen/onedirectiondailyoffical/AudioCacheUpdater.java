package com.draderen.onedirectiondailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.onedirectiondailyoffical.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.example.onedirectiondailyoffical.extra.KEY";
    public static final String EXTRA_PATH = "com.example.onedirectiondailyoffical.extra.PATH";

    private static final String ACTION_BROADCAST = "com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast";
    public static final String ACTION_SAVED = ACTION_BROADCAST + ".SAVED";
    public static final String ACTION_ERROR = ACTION_BROADCAST + ".ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService; the channel is AudioCacheService's.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        File file = getFileStreamPath(fileName);
        String action = ACTION_ERROR;
        try {
            // The map still registered under that name is the newest; else the file is.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setFileName(key, new File(path).getName());
            map.setDownloadComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            action = ACTION_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The request's extras go back with the result, AUTOPLAY and AUTOPLAY_INTENT among them.
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
