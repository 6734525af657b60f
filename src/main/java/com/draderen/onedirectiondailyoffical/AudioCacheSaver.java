package com.draderen.onedirectiondailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME = "com.example.onedirectiondailyoffical.extra.FILENAME";

    private static final String ACTION_BROADCAST = "com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast";
    public static final String ACTION_SAVED = ACTION_BROADCAST + ".SAVED";
    public static final String ACTION_ERROR = ACTION_BROADCAST + ".ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService; the channel is AudioCacheService's.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String action = ACTION_ERROR;
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
