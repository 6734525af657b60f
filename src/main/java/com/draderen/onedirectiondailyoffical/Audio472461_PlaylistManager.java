/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is stored as a PlaylistStatus name
 * in SharedPreferences, so the static readStatus helpers can check it from outside the service,
 * and it is also kept in the status field that the broadcasts report. The static lastPlaylist
 * links the requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it. A CANCEL intent
 * is handled on the main thread in onStartCommand and sets flags that the worker checks after
 * loading and before and after expanding.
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

import com.draderen.onedirectiondailyoffical.Playlist.PlaylistExpander;
import com.draderen.onedirectiondailyoffical.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. Besides setCurrentPlaylist, only a successful
     * load or expand replaces it.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load or save and read from the main thread by onDestroy and
     * onStartCommand, which cancel it through its state field.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last value given to saveStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so the status must be saved before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which loadPlaylist treats as no age limit; the one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null,
                context, Audio472461_PlaylistManager.class);
        intent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancelling or failing and its
     * timestamp is within maxAgeMillisecs. For example, with a one-day limit (86,400,000 ms) and a
     * file stamped 2 hours before the start, dt = 7,200,000, so the result is FRESH; at 25 hours
     * dt = 90,000,000, so the status is STALE and null is returned. A cancelled load that did not
     * fail saves no status here, and onHandleIntent records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load so the age is measured from when the request started, not
                // from when loading finished.
                long scheduledStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dt = scheduledStartTime - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (dt >= 0 && dt <= maxAgeMillisecs)) {
                        result = loader.createPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before lastPlaylist is replaced.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Playlist is older than maxAgeMillisecs (or has a timestamp in the future)
                        saveStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes and returns UNKNOWN when
     * nothing is stored. valueOf needs the stored string to be an enum constant name, which holds
     * for every value written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.example.onedirectiondailyoffical.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix, so senders and receivers
     * must build them the same way.
     */
    public static String getPrefix() {
        return "com.example.onedirectiondailyoffical.Audio472461.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request reads.
     */
    static void setCurrentPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
     * status goes from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING on
     * IOException. The loader is replaced with one wrapping the playlist, so onDestroy and CANCEL
     * act on the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            saveStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist saved
                    Intent localIntent = new Intent();
                    localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException e) {
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    e.printStackTrace();
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated before the preference so that broadcasts sent afterwards report this
     * value. commit writes synchronously, which runs on the worker thread for every caller.
     */
    private void saveStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(
                "com.example.onedirectiondailyoffical.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", value.name());
                ed.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last recorded step even when no
     * request is running; a process that ended mid-load leaves LOADING stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus actualStatus = readStatus(contextWrapper);
        return actualStatus == PlaylistStatus.LOADING
                || actualStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus actualStatus = readStatus(contextWrapper);
        return actualStatus == PlaylistStatus.SAVING
                || actualStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance; onHandleIntent runs only after onCreate, so
        // it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not cut off,
        // while an expander that is expanding or pending is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isSaving() || loader.isLoading())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist
            if ((getPrefix() + "action.LOAD").equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist p = null;
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even when a playlist was loaded: CANCELLED_LOADING is
                    // reported and lastPlaylist is kept. The expander checked here may be left
                    // over from an earlier EXPAND request in this service instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // Broadcast playlist loaded
                        if (p != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio472461_PlaylistManager.lastPlaylist = p;
                            localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Broadcast playlist not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else
            // Expand playlist
            if ((getPrefix() + "action.EXPAND").equals(action)) {
                // Builds a new playlist from the last playlist's id, name and metadata plus tracks
                // from four string-array resources. All four resource id extras must be supplied,
                // because a missing one defaults to 0, which is not a valid resource id.
                saveStatus(PlaylistStatus.EXPANDING);
                // Copied into a local variable so a setCurrentPlaylist call during expansion does
                // not change the source playlist.
                final Playlist lastP = Audio472461_PlaylistManager.lastPlaylist;
                if (lastP == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = lastP.id;
                    final int filesResId = intent.getIntExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final boolean saveAfterExpanding;
                    final String saveFilename;
                    Playlist p = null;
                    saveFilename = intent.getStringExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra is null, which is not equal to "", so the save flag
                    // is still read; savePlaylist then reports ERROR_SAVING for the null filename.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    // Checked before reading resources, so a cancel that arrived earlier returns
                    // without building anything.
                    if (cancelled) {
                        p = null;
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastP.id);
                        return;
                    } else if (lastP != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            expander = new PlaylistExpander(lastP.id, lastP.name);
                            if (expander != null) {
                                String[] fileNameArray = r.getStringArray(filesResId);
                                String[] titlesArray = r.getStringArray(titlesResId);
                                String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                String[] trackTypesArray = r.getStringArray(trackTypesResId);
                                expander.author = lastP.author;
                                expander.imageUrl = lastP.imageUrl;
                                expander.description = lastP.description;
                                expander.category = lastP.category;
                                // addTracks returns the expander, so build runs on the same
                                // expander that a CANCEL or onDestroy can cancel meanwhile.
                                p = expander.addTracks(fileNameArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during build is reported as CANCELLED_EXPANDING even if a playlist
                    // was produced.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        // Broadcast playlist expanded
                        if (p != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472461_PlaylistManager.lastPlaylist = p;
                            localIntent.putExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, saveFilename);
                        }
                    } else {
                        // This point is reached when getResources returned null or build produced
                        // no playlist.
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else
            // Save playlist
            if ((getPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever lastPlaylist currently holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio472461_PlaylistManager.lastPlaylist, filename);
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
     * waits its turn in the queue, so CANCEL can reach a request that is already running. stopSelf
     * leads to onDestroy, which also cancels the expander and any loader that is not saving. super
     * still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
