/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * writes a PlaylistStatus to private shared preferences, which other components can poll through
 * the static readStatus helpers. Each request ends with a local broadcast whose action is built
 * from the action prefix. The static loadedPlaylist links the actions: a successful load sets it,
 * expansion reads and replaces it, and saving writes it out. Loader and expander sit in volatile
 * fields so that cancel and onDestroy can flag work running on the worker thread.
 */
package com.draderen.onedirectiondailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service for loading, expanding and saving playlists on its worker thread.
 * 
 * The current status is kept in shared preferences and the results are reported
 * through local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR).
 */

public class Audio472459_PlaylistManager extends IntentService {
	// Constants
	private static final String ACTION_PREFIX = "com.appmaker.onedirectiondailyoffical.Audio472459.PlaylistManager.",
			EXTRA_PREFIX = "com.appmaker.onedirectiondailyoffical.PlaylistManager.extra.";
	/**
	 * Request actions share ACTION_PREFIX, and result broadcasts use the same prefix plus
	 * "broadcast.", so receivers should build action names from getActionPrefix().
	 */
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD", ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE", ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Shared preferences
	final private static String PREF_NAME = "com.appmaker.onedirectiondailyoffical.Audio472459.PlaylistManager",
			PREF_KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever an earlier
	 * LOAD or EXPAND stored here.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	// LOAD INTENT
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio472459_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// Intents built here pass 0, so loadPlaylist never reports STALE for them; an intent
		// without this extra gets the one-day default in onHandleIntent instead.
		loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// LOAD PLAYLIST
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus failureType = null;
		try {
			if (loader == null)
				return playlist;
			// The time is read before loading, so the time the load itself takes does not count
			// toward the file's age.
			long dateNow = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without a new status, so the status stays LOADING as
			// the caller set it.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			// Example: with a max age of 86,400,000 and a file saved 90,000,000 ms earlier,
			// fileAge exceeds the limit, giving STALE and a null result. A negative age, from a
			// timestamp ahead of the clock, is also treated as stale.
			long fileAge = dateNow - loader.timestamp;
			// A zero maximum age accepts the file whatever its age
			if ( maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent stores it in loadedPlaylist
			// and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			failureType = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			failureType = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		// Exceptions only record a failure type, so the status is written once here after either
		// catch.
		if (failureType != null) {
			setStatus(failureType);
		}
		return playlist;
	}

	// SAVE PLAYLIST
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null name fails without touching storage; the status
		// is set first because broadcastError reads it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Success returns here, so the error status below is reached only after an
			// IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// #####
	// ##### These methods can be called from any other class to determine status
	// etc.
	// #####

	// GET STATUS FROM SHARED PREFERENCES
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Gives UNKNOWN when the key is absent; valueOf needs the stored string to be a
		// PlaylistStatus name, which setStatus writes through name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// GET THE CURRENTLY LOADED PLAYLIST
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// SET THE CURRENTLY LOADED PLAYLIST
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio472459_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so callers see an expansion
		// as busy for both.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// #####
	// ##### End of methods that can be called from other classes to determine status
	// etc.
	// #####

	private void setStatus(PlaylistStatus newStatus) {
		// The field is kept as well so that broadcastError can put the current status into its
		// extras.
		status = newStatus;
		//SAVE PLAYLIST STATUS IN SHARED PREFERENCES
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			//Write values to shared preferences
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_KEY_STATUS, status.name());
				//Synchronously commit changes to storage
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audio472459_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio472459_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading, or saving while the status is not SAVING, is flagged
		// cancelled; when the status is SAVING the loader is left alone so that save can finish.
		if (status != PlaylistStatus.SAVING && (
			loader != null &&
			(loader.isLoading() || loader.isSaving())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null
				&& (expander.isExpanding() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// When the extra is absent, the maximum age is one day: 1000*60*60*24 = 86,400,000 ms.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation can come from the flag set by onStartCommand, from the loader's state,
			// or from the expander.
			if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLoadedPlaylist see
					// the new playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
                // IDs of four string-array resources, read below and passed in this order to
                // addTracks; each defaults to 0 when missing.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                // An empty filename turns saving off, but a null filename passes through, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
			 	if (cancelled) {
			 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			 		broadcastError(null, playlist.id);
			 		return;
			 	} else {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							//Load string resources into arrays
							String[] filesRes = resources.getStringArray(filesResId);
							String[] titlesRes = resources.getStringArray(titlesResId);
							String[] descriptionsRes = resources.getStringArray(descriptionsResId);
							String[] trackTypesRes = resources.getStringArray(trackTypesResId);
							//Expand playlist
							expander.segments = playlist.segments;
							expander.segmentDescriptions = playlist.segmentDescriptions;
							expander.segmentTitles = playlist.segmentTitles;
							expander.segmentTypes = playlist.segmentTypes;
							expandedPlaylist = expander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
						}
					}
				}
				// A cancel during the expansion is caught here, before any success is reported.
				if (this.expander != null && this.expander.isCancelled()) {
			 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			 		broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist, so a later SAVE writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
					return;
				} else {
			 		setStatus(PlaylistStatus.ERROR_EXPANDING);
			 		broadcastError(null, playlistId);
				}
				return;
			}
	 		// With no loaded playlist, playlistId is still null, so the error broadcast carries
	 		// only STATUS.
	 		setStatus(PlaylistStatus.ERROR_EXPANDING);
	 		broadcastError(null, playlistId);
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// Saves the static loadedPlaylist; savePlaylist sets SAVING again itself, or
			// ERROR_SAVING when nothing is loaded.
			savePlaylist(loadedPlaylist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
		//Unknown action so ignore it
		return;
	}

	// A cancel request is handled here, as it arrives, rather than queued for the worker thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set on the main thread while onHandleIntent may still be running on the worker
			// thread.
			cancelled = true;
			//Flag loader & expander canceled if running
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
				this.expander.cancel();
			// super.onStartCommand below still queues this cancel intent, and onHandleIntent
			// ignores it when it arrives.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
