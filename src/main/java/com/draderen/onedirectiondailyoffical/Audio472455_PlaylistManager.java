/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Requests arrive as intents that onHandleIntent handles one at a time,
 * and every step goes through setStatus, which also writes the status to shared preferences so the
 * static is… helpers can check it from any context. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save requests read, so a successful load must
 * come before either of them has anything to work on. Cancel requests are caught in
 * onStartCommand, which runs on the main thread, and they set flags on the loader or expander that
 * the worker checks afterwards.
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

public class Audio472455_PlaylistManager extends IntentService
{
	/**
	 * Put in front of the action and broadcast names, and returned by getPrefix.
	 */
	private static final String PREFIX = "com.example.onedirectiondailyoffical.Audio472455.PlaylistManager.";

	/**
	 * Name of the shared preferences file in which setStatus keeps the status under the STATUS
	 * key.
	 */
	public static final String PREFERENCES_FILENAME = "com.example.onedirectiondailyoffical.Audio472455.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.example.onedirectiondailyoffical.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.onedirectiondailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.example.onedirectiondailyoffical.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.onedirectiondailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.onedirectiondailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist id when the failing operation knows
	 * them.
	 */
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	// Note: errors can occur with any operation

	private static final String STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance; it is set after a load or an expand, and read
	 * by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Kept in fields so a cancel from onStartCommand or onDestroy can reach the operation in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio472455_PlaylistManager()
	{
		super("Audio472455_PlaylistManager");
	}

	/**
	 * With a max age of 0, any file timestamp is accepted. Without the extra, onHandleIntent falls
	 * back to a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 disables the staleness check

		return intent;
	}

	/**
	 * Returns null unless the file loaded and is fresh, leaving the reason in status. Example:
	 * with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now, ageMillis exceeds
	 * the limit, so the result is STALE and null. A timestamp in the future gives a negative age
	 * and is also stale. A cancelled load leaves status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read before loading, so the time spent reading the file does not add to the age.
				final long millisSince1970 = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageMillis = millisSince1970 - loader.timestamp;
					if (maxAgeMillis > 0L && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets code outside the service read the last persisted status. It returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a playlist and a non-empty filename; otherwise it sets ERROR_SAVING and broadcasts an
	 * error. On success it ends in SAVED and sends BROADCAST_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field like a loading loader, but onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and commits synchronously, so a readStoredStatus call made right after
	 * this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which operation failed and how, so the
	 * status has to be set before this is called.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Each of these three checks reads the persisted status rather than the instance field, so it
	 * works without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus storedStatus = readStoredStatus(context);

		return (storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus storedStatus = readStoredStatus(context);

		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus storedStatus = readStoredStatus(context);

		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and the service lifecycle runs onCreate
		// before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) // don't cancel the save operation if onDestroy() is called
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isExpanding()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load path: status LOADING, then loadPlaylist. A cancel gives CANCELLED_LOADING and
			// an error broadcast, a playlist gives PLAYLIST_LOADED, and null gives
			// PLAYLIST_NOT_LOADED.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day, 86,400,000 ms, when the intent has no max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Catches a cancel that arrived while loading, whether it was seen by the
					// flag, the loader or an expander left over from an earlier request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); // processing stops here
					}

					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the miss, e.g. STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // processing stops here
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand path: builds a new playlist from the current one plus tracks taken from
				// four string-array resources whose ids come as extras.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist newPlaylist = null;

					final String playlistId = playlist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here. With a null filename and the flag
					// set, savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) // expander instance is not yet available, so this statement has to be explicit
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copies the current playlist's metadata into the expander,
									// which starts with only the id and name.
									expander.description = playlist.description;
									expander.version = playlist.version;
									expander.author = playlist.author;
									expander.timestamp = playlist.timestamp;

									// The four arrays are handed over together, and build produces
									// the playlist that replaces the current one.
									newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrived while the tracks were being added or built shows up
					// here, after the work has finished.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // processing stops here
					}

					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers and a following save
							// both see the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so receivers get that first and then
						// either PLAYLIST_SAVED or an error.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); // processing stops here
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // processing stops here
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// See onStartCommand() for handling of this action
			}
		}
	}

	/**
	 * Cancel is handled here because onHandleIntent queues intents behind the running one, so a
	 * queued cancel would only run after the work it meant to stop. The super call still queues
	 * the intent, which then reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the system to stop the service, and onDestroy then cancels any expander
				// that is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
