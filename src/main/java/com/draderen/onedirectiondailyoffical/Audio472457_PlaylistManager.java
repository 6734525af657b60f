/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, selected by the
 * intent's action string, and that cancels this work when a CANCEL intent arrives. Each stage
 * writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so the static
 * helpers can report progress from any ContextWrapper without a reference to the service. A loaded
 * or expanded playlist is kept in a static field, and EXPAND and SAVE work on whatever that field
 * holds, so a successful load or setCurrentPlaylist must come first. Results leave as local
 * broadcasts carrying filename, playlist id or status extras. Cancellation is set in
 * onStartCommand on the main thread through flags that the worker thread checks after each long
 * step.
 */
package com.draderen.onedirectiondailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents one at a time to a single worker thread, so load, expand and
 * save never overlap within one instance.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * The action strings choose the branch in onHandleIntent. CANCEL is acted on in onStartCommand
     * instead, before it is queued.
     */
    private static final String ACTION_CANCEL = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.action.SAVE";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_ERROR = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys are shared by request intents and result broadcasts. FILENAME and PLAYLIST_ID
     * appear in both directions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = "com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Holds milliseconds. Zero or less disables the staleness check, and an intent without this
     * extra is treated as one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.onedirectiondailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.onedirectiondailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.example.onedirectiondailyoffical.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager";

    /**
     * The status is stored as the enum constant's name under this key.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is reachable through the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing resets it within an instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Published in fields so onStartCommand and onDestroy can mark an operation that is in
     * progress as cancelled.
     */
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    private volatile Playlist.PlaylistLoader mPlaylistLoader;

    /**
     * Mirrors the last value written by setStatus. broadcastError reads it for the STATUS extra,
     * so setStatus must run before each broadcastError call.
     */
    private volatile PlaylistStatus status;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
        this.mPlaylistLoader = null;
        this.mPlaylistExpander = null;
        this.mBroadcastManager = null;
        this.cancelled = false;
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status
     * is left as the caller set it, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A fresh loader per call means a cancel reaches only the current operation.
        this.mPlaylistLoader = new Playlist.PlaylistLoader();
        if (this.mPlaylistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        try {
            // Taken before the load, so age is measured from when loading began.
            long currentTimeMillis = System.currentTimeMillis();
            this.mPlaylistLoader.load(this, filename);
            // A cancelled load returns null below without setting a status, which leaves the
            // caller's LOADING in place.
            if (this.mPlaylistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.mPlaylistLoader.isCancelled() || this.mPlaylistLoader.hasFailed()) {
                return null;
            }
            // A positive max age rejects playlists that are too old or dated in the future
            long age = currentTimeMillis - this.mPlaylistLoader.timestamp;
            // Example: with maxAge = 86400000 (one day) and a timestamp 25 hours old, age = 90000000
            // > maxAge, so the result is STALE. A maxAge of 0 or less skips the check.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only this path sets FRESH and tells AudioService before returning the playlist.
            playlist = this.mPlaylistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before anything is written. Otherwise the status moves from SAVING to SAVED and a
     * PLAYLIST_SAVED broadcast names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a CANCEL can mark it. onDestroy leaves it alone while the status
        // is SAVING.
        this.mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.mPlaylistLoader == null) {
            return;
        }
        try {
            this.mPlaylistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            this.mBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 means loads started this way
     * never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix, trailing dot included.
     */
    public static String prefixName() {
        return "com.example.onedirectiondailyoffical.Audio472457.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or hold no status. Enum.valueOf would
     * throw on a string that is not a constant name, but setStatus writes only name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * commit() writes synchronously, so the persisted status is already updated when the next step
     * or broadcast runs.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Lets a caller set the playlist that later EXPAND and SAVE intents act on, without loading
     * one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * All three checks read the persisted status rather than the field, so they answer even when
     * no instance is running. A status such as LOADING stays persisted if the work never reaches a
     * later setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * STATUS is always included. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every send in onHandleIntent has a
        // manager.
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is loading or saving and the status is not
        // SAVING, so a save in progress is not cut off. A pending or running expander is always
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.mPlaylistLoader != null && (this.mPlaylistLoader.isLoading() || this.mPlaylistLoader.isSaving())) {
            this.mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.mPlaylistExpander != null && (this.mPlaylistExpander.isPending() || this.mPlaylistExpander.isExpanding())) {
            this.mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation. A null or empty filename then switches it
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loadPlaylist returns and overrides its outcome. If
                // CANCEL arrived after createPlaylist, AudioService has already been told, but the
                // result broadcast still reports CANCELLED_LOADING.
                if (this.cancelled || ((this.mPlaylistLoader != null && this.mPlaylistLoader.isCancelled()) || (this.mPlaylistExpander != null && this.mPlaylistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist for EXPAND and SAVE.
                        currentPlaylist = loadedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.mBroadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(EXTRA_FILENAME, filename);
                    this.mBroadcastManager.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist. If there is none, the result is
                // ERROR_EXPANDING with neither filename nor id.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // All four array ids must be supplied. The default 0 is not a valid resource id,
                // and getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only by the flag together with a non-empty filename. A
                // missing filename still passes this check (null is not equal to ""), and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                // A CANCEL that arrived before this point skips the expansion entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the source's id and name and copies its other
                        // metadata, so the expanded playlist has the same id. Tracks come from the
                        // four parallel string arrays.
                        this.mPlaylistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.mPlaylistExpander != null) {
                            this.mPlaylistExpander.author = sourcePlaylist.author;
                            this.mPlaylistExpander.imageName = sourcePlaylist.imageName;
                            this.mPlaylistExpander.description = sourcePlaylist.description;
                            this.mPlaylistExpander.copyright = sourcePlaylist.copyright;
                            playlist = this.mPlaylistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }
                // Cancellation of the expander during build takes priority over any result it
                // produced.
                if (this.mPlaylistExpander != null && this.mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: mark EXPANDED, notify AudioService, replace currentPlaylist
                    // and broadcast, then optionally save. The save then sets its own SAVING and
                    // SAVED status and sends its own broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent4.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        intent4.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.mBroadcastManager.sendBroadcast(intent4);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist or no filename, the
                // final status is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so it sets the flags
        // directly. The CANCEL intent is still passed to super, which queues it, and
        // onHandleIntent then finds nothing to do for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.mPlaylistLoader != null) {
                this.mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.mPlaylistExpander != null) {
                this.mPlaylistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
