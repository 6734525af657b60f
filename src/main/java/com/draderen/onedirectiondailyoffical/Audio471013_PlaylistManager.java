/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests earlier in onStartCommand. The current playlist lives in a static
 * field that survives this service instance. Load and expand replace that playlist, save writes it
 * to a file, and other classes read or set it through the static accessors. Each step records a
 * PlaylistStatus both in memory and in SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any context. Results go out as local broadcasts that
 * carry filename, playlist id or status extras.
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

public class Audio471013_PlaylistManager extends IntentService {

    /**
     * Intent actions this service accepts; CANCEL is acted on in onStartCommand and the other
     * three in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions that report results; BROADCAST_ERROR always carries EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.onedirectiondailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.onedirectiondailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.example.onedirectiondailyoffical.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The default max age when the intent carries none.
     */
    private static final long ONE_DAY_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Added to every broadcast, so a receiver's IntentFilter must list this category or it will
     * not match.
     */
    private static final String DEFAULT_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String PREFS_NAME = "com.example.onedirectiondailyoffical.Audio471013.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so a loaded or expanded playlist outlives the service, which stops once its queue is
     * empty.
     */
    private static Playlist mPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; the
     * shown code never clears it.
     */
    private volatile boolean mCancelled;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel work still running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile Playlist.PlaylistLoader mLoader;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
        // Only the in-memory status is set here; the stored status changes only through setStatus.
        mStatus = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra the
        // default is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in mLoader before loading so a cancel arriving mid-load can mark it.
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader == null) {
            return playlist;
        }
        PlaylistStatus status;

        try {
            // The time is taken before the load, so the age is measured from when the request
            // began.
            long currentTime = System.currentTimeMillis();
            mLoader.load(this, filename);
            // A cancelled load returns null without changing the status, which stays as the caller
            // set it.
            if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                long timeSinceSave = currentTime - mLoader.timestamp;
                // Example: maxAge 86,400,000 ms and a save two days old give timeSinceSave
                // 172,800,000, which is greater, so the result is STALE and null is returned. A
                // save timestamp in the future also counts as stale.
                if (maxAge > 0 && (timeSinceSave < 0 || timeSinceSave > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = mLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (mLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);
        return playlist;
    }

    /**
     * Reads the stored status, giving UNKNOWN when none has been written. A stored name must match
     * a PlaylistStatus constant, since valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences name with a trailing dot, which is not the exact name passed to
     * getSharedPreferences here.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast,
     * and so does an IOException. Only success returns early with a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(DEFAULT_CATEGORY);
                intent.putExtra(EXTRA_FILENAME, filename);
                mLocalBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * mStatus feeds the broadcast extras, while the stored copy serves the static status checks.
     * commit() writes synchronously, so a getStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(contextWrapper);
        // An expansion counts as loading here and also as saving in isSaving.
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast path relies on it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked cancelled unless the status is SAVING, so this path leaves a
        // save in progress alone.
        if (mStatus != PlaylistStatus.SAVING
                && mLoader != null && (mLoader.isLoading() || mLoader.isSaving())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpander != null
                && (mExpander.isPending() || mExpander.isExpanding())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Object result;
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so watchers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                result = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (result != null && !"".equals(result)) {
                    result = loadPlaylist(((String) (result)), maxAge);
                    // && binds tighter than ||, so this reads: flag set, or loader cancelled, or
                    // expander cancelled. Cancellation wins even when a playlist came back.
                    if (mCancelled || mLoader != null
                            && mLoader.isCancelled() || mExpander != null
                            && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(intent.getStringExtra(EXTRA_FILENAME), null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent intentNew = new Intent();
                            intentNew.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentNew.addCategory(DEFAULT_CATEGORY);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out.
                            mPlaylist = ((Playlist) (result));
                            intentNew.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
                            intentNew.putExtra(EXTRA_PLAYLIST_ID, ((Playlist) (result)).id);
                            mLocalBroadcastManager.sendBroadcast(intentNew);
                        }
                    } else {
                        // The status extra is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentNew = new Intent();
                        intentNew.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNew.addCategory(DEFAULT_CATEGORY);
                        intentNew.putExtra(EXTRA_STATUS, mStatus.name());
                        intentNew.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
                        mLocalBroadcastManager.sendBroadcast(intentNew);
                    }
                } else {
                    // A missing or empty filename fails without trying a load; a null filename is
                    // left off the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(((String) (result)), null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared current playlist, so a load or setCurrentPlaylist
                // must come first; otherwise it fails with ERROR_EXPANDING.
                result = mPlaylist;
                if (result != null) {
                    String playlistId = ((Playlist) (result)).id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so callers must supply
                    // all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point aborts the expansion before any
                    // resources are read.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ((Playlist) (result)).id);
                        return;
                    } else if (result != null) {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(((Playlist) (result)).id, ((Playlist) (result)).name);
                            if (mExpander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // Carries the current playlist's metadata onto the expander before
                                // the tracks are added and the result is built.
                                Playlist.PlaylistExpander expander = mExpander;
                                expander.title = ((Playlist) (result)).title;
                                expander.artist = ((Playlist) (result)).artist;
                                expander.description = ((Playlist) (result)).description;
                                expander.genre = ((Playlist) (result)).genre;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (mExpander != null
                            && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(((Playlist) (result)));
                        if (result != null) {
                            Intent intentNew = new Intent();
                            intentNew.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentNew.addCategory(DEFAULT_CATEGORY);
                            mPlaylist = ((Playlist) (result));
                            intentNew.putExtra(EXTRA_PLAYLIST_ID, ((Playlist) (result)).id);
                            mLocalBroadcastManager.sendBroadcast(intentNew);
                        }
                        // The save runs only after the expanded broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(((Playlist) (result)), filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared, which may be null and then fails
                // with ERROR_SAVING.
                savePlaylist(mPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * EXTRA_STATUS comes from mStatus, so callers set the status before calling. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentNew = new Intent();
        intentNew.setAction(BROADCAST_ERROR);
        intentNew.addCategory(DEFAULT_CATEGORY);
        intentNew.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intentNew.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentNew.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(intentNew);
    }

    static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mLoader != null) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The last status this instance set; onDestroy and the broadcasts read it, possibly from
     * different threads.
     */
    private volatile PlaylistStatus mStatus;
}
