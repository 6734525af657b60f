package com.draderen.onedirectiondailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map registered under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    public static final String EXTRA_FILENAME = "com.example.onedirectiondailyoffical.extra.FILENAME";

    private static final String ACTION_BROADCAST = "com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast";
    public static final String ACTION_LOADED = ACTION_BROADCAST + ".LOADED";
    public static final String ACTION_FILE_NOT_FOUND = ACTION_BROADCAST + ".FILE_NOT_FOUND";
    public static final String ACTION_ERROR = ACTION_BROADCAST + ".ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String action;
        if (!file.exists()) {
            action = ACTION_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(file));
                action = ACTION_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                action = ACTION_ERROR;
            }
        }
        // The request's extras go back with the result, MERGE_AND_DELETE among them.
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
