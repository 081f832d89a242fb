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
 * IntentService that loads, expands and saves the playlist one request at a time. Each step's
 * status is persisted in shared preferences, and results are sent by local broadcast.
 */
public class Audio553176_PlaylistManager extends IntentService {
    /**
     * Constants
     */
    // Messages
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    // Intent extras
    public static final String EXTRA_FILENAME = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING ="com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.STATUS";
    // Preferences tags
    private static final String PREF_STATUS = "STATUS";

    // Default max age of a saved playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    // Broadcaster object
    private LocalBroadcastManager broadcaster;
    // The current playlist
    private static Playlist currentPlaylist;
    // Playlist loader and builder objects
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    // Indicates if cancelling has been requested
    private volatile boolean cancelRequested;

    /**
     * The status of the class with respect to load operations
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Creates an Audio553176_PlaylistManager.
     */
    public Audio553176_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio553176_PlaylistManager");
    }

    /**
     * Utility method that generates an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553176_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. An intent without this extra gets the one-day
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist with given filename. If the filename does not exist
     * or an error occurs, it returns null. If the filename exists,
     * but the playlist is too old, null is returned.
     *
     * @param filename the name of the file containing the playlist
     * @param maxAgeMillis the max allowed playlist age in milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        LoadStatus curStatus = null;
        Playlist loadedPlaylist = null;

        // Initialize the loader object
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Save loading start time
                long loadStart = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, filename);

                // If maximum age has been set, check the age of the saved playlist
                // Note: check only if loading was not cancelled
                if (!loader.isCancelled() && !loader.isStopped()) {
                    // Age is measured from the start of this load, not its end. Example: saved two
                    // hours earlier gives 7,200,000 ms, which is within the one-day default of
                    // 86,400,000 ms.
                    long playlistAge = loadStart - loader.timestamp;
                    // && binds tighter than ||, so a maxAgeMillis of zero or less accepts any age.
                    // A positive one rejects older playlists and also those whose timestamp lies
                    // after the load start.
                    if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Aggiornare la playlist dell'audio manager
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // The playlist age exceeds the allowed maximum
                        curStatus = LoadStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // Saved playlist not found
                curStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                // Error loading the saved playlist
                e.printStackTrace();
                curStatus = LoadStatus.ERROR_LOADING;
            }

            // Set status if it has been determined
            if (curStatus != null) {
                setStatus(curStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Utility method for reading persisted status.
     *
     * @param context the current context
     * @return the current status
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // Reads the persisted value rather than the status field, so callers outside the running
        // service see the last status set. The preferences file name must match the one in
        // persistStatus.
        LoadStatus status = LoadStatus.UNKNOWN;
        // Get shared preferences associated to this class
        SharedPreferences preferences = context.getSharedPreferences(
            "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager",
            Context.MODE_PRIVATE
        );
        // Read the persisted status
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no LoadStatus
            // constant, so renaming a constant breaks statuses already persisted.
            status = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Saves the given playlist
     *
     * @param filename The file name where to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Playlist to save must not be null, filename must be set
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy leaves the loader running. The loader
            // field is replaced by one wrapping the playlist to save.
            setStatus(LoadStatus.SAVING);

            // Initialize the loader object
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save the playlist
                loader.save(this, filename);

                // Set the status
                setStatus(LoadStatus.SAVED);

                // Broadcast message
                broadcastSaved(filename);

                // Return to avoid broadcasting an error
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set the error status and broadcast message
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Retrieves the prefix of the action and broadcast names
     *
     * @return The prefix
     */
    public static String getPackagePrefix() {
        return "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it outlives each service instance and is shared by all of
        // them for the life of the process.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist
     *
     * @return The playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility method for determining if status is expanding.
     *
     * @param context the current context
     * @return true if status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Utility method for determining if status is loading or expanding.
     *
     * @param context the current context
     * @return true if status is LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Utility method for determining if status is saving or expanding.
     *
     * @param context the current context
     * @return true if status is SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Broadcast playlist loaded message
     *
     * @param filename The file name
     * @param playlist The loaded playlist
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        // A null playlist sends nothing and leaves the current playlist unchanged. Otherwise,
        // besides broadcasting, this makes the playlist current.
        if (playlist != null) {
            // Create a broadcast intent
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Keep this loaded playlist as the current one
            currentPlaylist = playlist;

            // Set intent extras
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            // Broadcast intent
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast playlist expanded message
     *
     * @param playlist The expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        // A null playlist sends nothing and leaves the current playlist unchanged. Otherwise the
        // expanded playlist becomes current.
        if (playlist != null) {
            // Create a broadcast intent
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Keep this loaded playlist as the current one
            currentPlaylist = playlist;

            // Set intent extras
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            // Broadcast intent
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast playlist saved message
     *
     * @param filename The file name
     */
    private void broadcastSaved(String filename) {
        // Create a broadcast intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set intent extras
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast intent
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called when the service is started
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcaster object
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is stopped
     */
    @Override
    public void onDestroy() {
        // Stop the loader if it is still working, unless a save is in progress
        if (status != LoadStatus.SAVING) {
            // During SAVING the loader is left alone, so a save in progress can finish writing its
            // file.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
            }
        }
        // If expansion has not been stopped yet, stop it
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Set playlist manager status and persist this value
     *
     * @param status the new status
     */
    private void setStatus(LoadStatus status) {
        // The field is set first, so broadcasts on this thread read the new status even before it
        // is written.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * Persist status in the preferences
     *
     * @param tag the status tag
     * @param status the status value
     */
    private void persistStatus(String tag, LoadStatus status) {
        // Get shared preferences associated to this class
        SharedPreferences preferences = getSharedPreferences(
                "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            // Set up editor interface to preferences
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save status in the preferences
                editor.putString(tag, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error message
     *
     * @param filename Playlist file name, or null
     * @param id Playlist id
     */
    private void broadcastError(String filename, String id) {
        // Create a broadcast intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set intent extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // Broadcast intent
        broadcaster.sendBroadcast(intent);
    }

    /**
     * HandleIntent gets called for each issued intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Return if intent is null
        if (intent == null) {
            return;
        }

        // Get intent action
        final String action = intent.getAction();
        Playlist playlist;
        if (ACTION_LOAD.equals(action)) {
            // Set playlist manager status and persist this value
            setStatus(LoadStatus.LOADING);

            // Get the filename
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                // Status is always set before an error broadcast because broadcastError sends the
                // current status as EXTRA_STATUS.
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence, so a playlist that did load is not broadcast if a
            // cancel arrived meanwhile.
            if (cancelRequested || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                // If a cancel request has been received during the load or save operations,
                // broadcast a cancel message
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Broadcast playlist loaded message
                broadcastLoaded(filename, playlist);
            } else {
                // Broadcast playlist not loaded message
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING if the loader stopped without a cancel.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set playlist manager status and persist this value
            setStatus(LoadStatus.EXPANDING);

            // Initialize playlist reference
            playlist = null;

            // Set id, special parts and save flag
            Playlist previousPlaylist = currentPlaylist;
            if (previousPlaylist == null) {
                // Nothing to expand
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String previousPlaylistId = previousPlaylist.playlistId;
            // A resource ID of 0 is never valid, so getStringArray throws
            // Resources.NotFoundException for any of these four extras left out.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving here. A null filename with the flag set
            // reaches savePlaylist, which reports ERROR_SAVING.
            boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelRequested) {
                // If a cancel request was received before expanding, broadcast cancel message
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylistId);
            } else if (previousPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Initialize a playlist builder
                    builder = new Playlist.PlaylistBuilder(
                        previousPlaylist.playlistId,
                        previousPlaylist.playlistName
                    );

                    if (builder != null) {
                        // Get arrays of special parts
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] typesArray = resources.getStringArray(typesResId);

                        // Set precedent metadata values
                        builder.description = previousPlaylist.description;
                        builder.category = previousPlaylist.category;
                        builder.author = previousPlaylist.author;
                        builder.version = previousPlaylist.version;

                        // Add special parts and expand
                        playlist = builder.addTracks(
                            filesArray,
                            titlesArray,
                            descriptionsArray,
                            typesArray
                        ).build();
                    }
                }
            }
            if (builder != null && builder.isCancelled()) {
                // A cancel request has been received during expansion, broadcast cancel message
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylistId);
            } else if (playlist != null) {
                // Set playlist expanded status
                setStatus(LoadStatus.EXPANDED);
                // Notify the audio service about the expanded playlist
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast playlist expanded message
                broadcastExpanded(playlist);
                // Saving runs after the expanded broadcast, so the final status becomes SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (save) {
                    // Save the expanded playlist
                    savePlaylist(playlist, filename);
                }
            } else {
                // If playlist could not be expanded, broadcast error message
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, previousPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set playlist manager status and persist this value
            setStatus(LoadStatus.SAVING);

            // Get current playlist and filename
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Set the current playlist as the one to save
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here. A cancel message received at this point is
            // ignored as the current service has finished pending jobs
        }
    }

    /**
     * Called every time start is called.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on the worker thread; handled there, it would only arrive
            // after the job it should stop. This is why loader, builder and cancelRequested are
            // volatile.
            if (ACTION_CANCEL.equals(action)) {
                // A cancel request has been received
                cancelRequested = true;

                // If loading is running, stop the loader
                if(loader != null) {
                    loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }

                // If expansion is running, interrupt the playlist builder
                if (builder != null) {
                    builder.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, a cancel included; without it no
        // load, expand or save would run.
        return super.onStartCommand(intent, flags, startId);
    }
}
