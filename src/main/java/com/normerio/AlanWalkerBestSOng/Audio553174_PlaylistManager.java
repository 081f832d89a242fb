package com.normerio.AlanWalkerBestSOng;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager for loading, expanding and saving playlists.
 */
public class Audio553174_PlaylistManager extends IntentService
{

	/** Default constructor required by Android service framework. */
	public Audio553174_PlaylistManager()
	{
		// Names the worker thread. IntentService handles the queued intents one at a time on it.
		super("Audio553174_PlaylistManager");
	}

	/**
	 * Intent to trigger a playlist to load.
	 * 
	 * @param context The application or activity context.
	 * @param filename The file name to load.
	 * @return The intent.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{

		Intent intent = new Intent("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.LOAD", null, context, Audio553174_PlaylistManager.class);
		intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from disk storage.
	 * 
	 * @param filename The filename to load.
	 * @param staleTimeout Time from last load after which the load is considered too old to use.
	 * @return The loaded playlist, or null if none.
	 */
	private Playlist loadPlaylist(String filename, long staleTimeout)
	{

		Playlist newPlaylist = null;
		// Each load replaces the loader, so a cancel or onDestroy reaches the latest one.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{

				// The time is taken before loading, so the age is measured from when this load
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// The playlist is only built when the loader is neither cancelled nor stopped.
				// Otherwise null is returned and the status stays LOADING; onHandleIntent reports a
				// cancelled loader as CANCELLED_LOADING.
				if (!this.loader.isCancelled() && !this.loader.isStopped())
				{
					// Playlist loaded, check whether last load is too old.
					//
					long staleMillis = now - this.loader.timestamp;
					// Stale if the timeout is positive and the age is negative or exceeds it. For
					// example, with a one-day timeout (86400000 ms), an age of 90000000 ms is
					// stale.
					if (staleTimeout > 0L && (staleMillis < 0L || staleMillis > staleTimeout))
					{
						setStatus(LoadStatus.STALE);
						return newPlaylist;
					}

					// Build viable playlist.
					//
					newPlaylist = this.loader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);

					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Gets the load status.
	 * 
	 * @param context The application or activity context.
	 * @return The load status or UNKNOWN.
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{

		// This reads the preference file that storeStatus writes, named ACTION_PREFIX without its
		// trailing dot.
		LoadStatus status = LoadStatus.UNKNOWN;

		// Load status saved in shared preferences.
		SharedPreferences pref = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains("STATUS"))
			{
				// valueOf throws if the stored name matches no constant, so renaming a constant
				// breaks statuses stored under the old name.
				status = LoadStatus.valueOf(pref.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** Common prefix for the action and broadcast strings. */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX; // "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The static field is shared by all service instances and by callers in the process.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to disk storage.
	 * 
	 * @param playlistToSave The playlist to save.
	 * @param toFilename The filename to save to.
	 */
	private void savePlaylist(Playlist playlistToSave, String toFilename)
	{

		// A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error
		// broadcast.
		if (playlistToSave == null || toFilename == null || "".equals(toFilename))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);

		// Wrap the play list loader around the new play list, so that we can
		// request it to persist the play list.
		//
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		if (this.loader == null)
		{
			return;
		}

		try
		{
			this.loader.save(this, toFilename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(toFilename);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
		}
	}

	/**
	 * Sets and persists the load status.
	 * 
	 * @param newStatus The new load status.
	 */
	private void setStatus(LoadStatus newStatus)
	{

		// Mutate locally and persist in shared preferences.
		this.status = newStatus;
		// The status is persisted so that the static getStatus, isLoading and isSaving see it from
		// other contexts.
		storeStatus("STATUS", newStatus);
	}

	/**
	 * Broadcast for saved.
	 * 
	 * @param filename The name of the file that was saved to.
	 */
	private void broadcastPlaylistSaved(String filename)
	{

		Intent intent = new Intent();
		intent.setAction("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores the load or save status in a shared preference.
	 * 
	 */
	private void storeStatus(String key, LoadStatus status)
	{

		SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readers see the status once
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * 
	 * @param filename The name of the file concerned, or null.
	 * @param basePlaylistId The ID of the playlist concerned, or null.
	 */
	private void broadcastError(String filename, String basePlaylistId)
	{

		Intent intent = new Intent();
		intent.setAction("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status, so callers set the error status before calling.
		intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", filename);
		if (basePlaylistId != null)
			intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return Current playlist or null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio553174_PlaylistManager.currentPlaylist;
	}

	/**
	 * Determines whether an expansion is in progress or not.
	 * 
	 * @param context The application or activity context.
	 * @return True if an expansion is running, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{

		return (getStatus(context) == LoadStatus.EXPANDING);
	}

	/**
	 * Determines whether a load is in progress or not.
	 * 
	 * @param context The application or activity context.
	 * @return True if a load is running, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{

		LoadStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving.
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Determines whether a save is in progress - including expanding - or not.
	 * 
	 * @param context The application or activity context.
	 * @return True if a save is running, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{

		LoadStatus status = getStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Instantiate the local broadcast manager.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The service is no longer used.
	 */
	@Override
	public void onDestroy()
	{

		// Cancel any in-progress loading.
		if (this.status != LoadStatus.SAVING && this.loader != null &&
			(this.loader.isLoading() || this.loader.isSaving()))
		{
			// A save is left to finish, and only loads are cancelled.
			this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles the action passed in the intent.
	 * 
	 * @param intent The intent passed to the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent == null)
			return;
		final String action = intent.getAction();
		String filename;

		// Load playlist.
		//
		if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename is checked, so even a bad request passes
			// through LOADING.
			setStatus(LoadStatus.LOADING);
			final String loadFilename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME");
			// With no extra the default is one day, while buildLoadIntent sends 0, which disables
			// the check.
			final long maxAge = intent.getLongExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
			if (loadFilename == null || "".equals(loadFilename))
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(loadFilename, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(loadFilename, maxAge);

			// Cancellation wins over a loaded playlist. The loader and expander fields keep their
			// values across intents.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
				(this.expander != null && this.expander.isCancelled()))
			{
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(loadFilename, null);
			}
			else if (newPlaylist != null)
			{

				// Successfully loaded a playlist, broadcast the details.
				if (newPlaylist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers can read it
					// through getCurrentPlaylist.
					Audio553174_PlaylistManager.currentPlaylist = newPlaylist;
					loadedIntent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", loadFilename);
					loadedIntent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
					this.broadcaster.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the loader stopped.
				notLoadedIntent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.STATUS", this.status.name());
				notLoadedIntent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", loadFilename);
				this.broadcaster.sendBroadcast(notLoadedIntent);
			}
			return;
		}

		// Expand playlist.
		//
		if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(LoadStatus.EXPANDING);
			final Playlist basePlaylist = Audio553174_PlaylistManager.currentPlaylist;
			if (basePlaylist == null)
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String basePlaylistId = basePlaylist.playlistId;
			Playlist newPlaylist = null;
			// All four array IDs must be supplied, because 0 is not a valid resource ID for
			// getStringArray.
			int filesArrayId = intent.getIntExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsArrayId = intent.getIntExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	0);
			int trackTypesArrayId = intent.getIntExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME");
			// An empty filename disables saving. A null filename passes this check but is rejected
			// by savePlaylist.
			boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (this.cancelled)
			{
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
			else if (basePlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The builder copies the base playlist's ID and name, and the path, source and
					// tag are copied below.
					this.expander = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.playlistName);
					if (this.expander != null)
					{
						String[] files = resources.getStringArray(filesArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descs = resources.getStringArray(descsArrayId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayId);
						this.expander.folderPath = basePlaylist.folderPath;
						this.expander.filePath = basePlaylist.filePath;
						this.expander.sourceName = basePlaylist.sourceName;
						this.expander.tag = basePlaylist.tag;
						newPlaylist = this.expander.addTracks(files, titles, descs, trackTypes).build();
					}
				}
			}
			// A cancel observed after building discards the result.
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}

			// If expansion succeeded, broadcast and save if required.
			if (newPlaylist != null)
			{
				setStatus(LoadStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio553174_PlaylistManager.currentPlaylist = newPlaylist;
					expandedIntent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
					this.broadcaster.sendBroadcast(expandedIntent);
				}
				if (doSave)
				{
					// The save follows the EXPANDED broadcast and moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			}
			else
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
			return;
		}

		// Save playlist.
		//
		if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(LoadStatus.SAVING);
			final Playlist saveablePlaylist = Audio553174_PlaylistManager.currentPlaylist;
			filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME");
			savePlaylist(saveablePlaylist, filename);
			return;
		}

		// Cancel loading playlist.
		//
		if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.CANCEL".equals(action))
		{
			// Handled in the onStartCommand method.
			return;
		}
	}

	/**
	 * Handles a cancel action before the intent is queued.
	 * 
	 * @param intent The intent passed to the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// work already running on the worker thread through the volatile fields.
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null)
		{
			// Cancel any running load.
			//
			if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
				if (this.expander != null)
					this.expander.cancel();
				// stopSelf() without a start ID stops the service even while intents are still
				// queued. The CANCEL intent itself is still queued below and ignored.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Playlist load, expand or save status. */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/** Current playlist. */
	private static Playlist currentPlaylist = null;

	/** The loader that loads or saves the playlist. */
	private volatile Playlist.PlaylistLoader loader = null;

	/** The expander that is expanding the playlist. */
	private volatile Playlist.PlaylistBuilder expander = null;

	/** Set to true to attempt to cancel any running load. */
	private volatile boolean cancelled = false;

	/** The local broadcast manager. */
	private LocalBroadcastManager broadcaster;

	/** Default maximum playlist age, one day. */
	private final static long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;

	/**
	 * The trailing dot is stripped to form the preference file name.
	 */
	private final static String ACTION_PREFIX = "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.";
}
