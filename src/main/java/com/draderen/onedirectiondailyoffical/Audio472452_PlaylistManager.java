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
 * Runs each queued Intent in turn on one worker thread and mirrors its status into shared
 * preferences, so other components can read it with readStatus.
 */
public class Audio472452_PlaylistManager extends IntentService {
	// Playlist to use as the source data used (read/write) by this service 
	// while it is running
	private static Playlist loadedPlaylist;

	// Current status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcaster used to broadcast updates from this service to our
	// activities
	private LocalBroadcastManager broadcaster;

	// If set to true then the current in progress operation has been cancelled 
	// and we must stop processing the current operation.
	private volatile boolean cancelled;
	
	// Store used to read and write the playlist file
	private volatile Playlist.PlaylistLoader playlistStore;

	// Expander used to convert a loaded playlist into a full playlist
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	private static final String ACTION_PREFIX =
			"com.example.onedirectiondailyoffical.Audio472452.PlaylistManager.";

	// Action to loading file
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";

	// Action to saving file
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";

	// Action to expanding file
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";

	// Action to cancelling
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Creates an Intent to load a playlist from the given filename.
	 *
	 * @param context context to use to create the Intent
	 * @param filename name of the file to load the playlist from
	 *
	 * @return an Intent to load a playlist from the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Set up an intent to load the playlist
		Intent intent = 
				new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		// Entry containing the name of the file
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age: accept the file however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Loads the playlist from the given filename.
	 *
	 * @param filename name of the file to load the playlist from
	 * @param maxAge maximum age in milliseconds, or 0 or less for no limit
	 *
	 * @return the loaded Playlist or null if it could not be loaded or it was
	 *         stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null on cancellation, failure, staleness or exception, which the caller reports as
		// not loaded.
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			PlaylistStatus errorStatus;
			try {
				long startTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled read returns without changing status; onHandleIntent checks for
				// cancellation afterwards.
				if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() 
						|| playlistStore.hasFailed()){
					return playlist;
				}
			
				// If playlist is not stale load it into memory, as a live playlist
				long age = startTime - playlistStore.timestamp;			
				// maxAge 0 or less means no limit. A negative age (file dated after the read
				// began) is stale. Example: maxAge 86400000 and a file written 2 hours before
				// gives age 7200000, which is fresh.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Status is set here only for exceptions; the try block sets or skips it itself.
			setStatus(errorStatus);
		}
		
		return playlist;
	}

	/**
	 * Only a stored value is parsed; valueOf throws if it names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = 
				PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"com.example.onedirectiondailyoffical.Audio472452.PlaylistManager",
				Context.MODE_PRIVATE);		
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return  ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too, because expansion works on the loaded playlist.
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expansion may save its result afterwards.
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	static private final String EXTRA_PREFIX = 
			"com.example.onedirectiondailyoffical.PlaylistManager.extra.";

	/**
	 * Intent extra name for the name of the file.
	 */
	static private final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";

	static private final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Intent extra name for the status progress indicator
	 */
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Intent extra name for the playlist id
	 */
	static private final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	static private final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	
	static private final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	
	static private final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	static private final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	static private final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";        

	/**
	 * Broadcast Intent action indicating this service has saved a playlist
	 */
	static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Saves the playlist to a file with the given filename.
	 *
	 * @param playlist the playlist to save
	 * @param filename filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// While status is SAVING, onDestroy does not cancel the store.
			setStatus(PlaylistStatus.SAVING);
			
			// Wrap the playlist in a store that can write it to a file
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// Save the status indicator to our instance variable and shared 
		// preferences 
		this.status = status; 
		SharedPreferences settings = getSharedPreferences(
				"com.example.onedirectiondailyoffical.Audio472452.PlaylistManager",
				Context.MODE_PRIVATE);		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}	
	}
	
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}		
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast uses this, and onCreate always runs before any onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a load or expansion in progress; a save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null)
				&& (playlistStore.isLoading()
						|| playlistStore.isSaving())) {
					playlistStore.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		}
		
		if ((playlistExpander != null) 
				&& (playlistExpander.isPending()
						|| playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means a 24 hour limit (86400000 ms); createLoadIntent always sends
				// 0, which means no limit.
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = 
							loadPlaylist(filename, maxAge);
					
					// Cancellation is tested before the null check, so a cancelled load reports
					// CANCELLED_LOADING rather than not loaded.
					if (cancelled
							|| ((playlistStore != null)
									&& playlistStore.isCancelled())
							|| ((playlistExpander != null)
									&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
					else if (playlist != null) {
						// Broadcast a "playlist loaded" Intent for listeners to
						// do further processing.

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getLoadedPlaylist see
							// the new playlist.
							setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Obtain all data for our new playlist from the resources and
				// the intent extras
				Playlist loadedPlaylist = getLoadedPlaylist();				
				if (null != loadedPlaylist) {
					final String id = loadedPlaylist.id;
					// All four resource ids must be supplied; getStringArray cannot resolve the
					// default 0.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one still saves, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);

					// Convert the playlist from partial to full
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
									new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);									
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.category = loadedPlaylist.category;
								
								playlist = 
										playlistExpander.addTracks(files, titles, 
												descriptions, trackTypes).build();
											}
						}
					}
					// Expander cancellation wins even when build returned a playlist.
					if ((playlistExpander != null) 
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast a "playlist expanded" Intent for listeners
						// to do further processing.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, as in the load
							// path.
							setLoadedPlaylist(playlist);	
							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Save the expanded playlist
						if (saveAfterExpanding) {
							// Saving comes after the broadcast, so status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);					
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Cancels in progress operation if we are asked to cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the Intent is queued, so cancelling reaches an operation
		// the worker is still running. cancelled is never reset for this instance.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

		// The CANCEL Intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
