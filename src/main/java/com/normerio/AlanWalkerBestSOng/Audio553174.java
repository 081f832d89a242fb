/*
 * Runs a playlist screen for audio tracks: it shows the list in a RecyclerView, drives a bound
 * AudioService by sending it action intents, and keeps a bound AudioCacheService and a playlist
 * manager service in step with that list. The playlist is either built at once from resource
 * arrays or, when it can expand, loaded or expanded by the manager service, whose result comes
 * back as a local broadcast that replaces the playlist and hands it to the audio service. onStart
 * binds both services and registers the receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters, so each visible period sets these up and tears them down once. Context
 * menu groups carry the action and item ids carry the list position; sound actions pass a
 * write-settings step and a storage-permission step, and track info runs a progress dialog, a
 * background lookup and an info dialog. Shuffle and repeat modes are stored in shared preferences
 * and read back on each use.
 */
package com.normerio.AlanWalkerBestSOng;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the playlist adapter's click and
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all receive this
 * activity.
 */
public class Audio553174 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One ParentChecker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks the index up through AppInfo; the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int appIndex = -1;
    /**
     * Menu group (1 ringtone, 2 notification sound, 3 alarm) and list position of a sound action
     * that waits for the write-settings screen or a storage permission answer; -1 in both means
     * nothing waits. Each path that finishes or drops the action sets both back to -1.
     */
    private int pendingType = -1, pendingIndex = -1;

    /**
     * Replaced in each onStart from PodcastPreferences; STREAM holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and the receivers and updateControls compare it with the no_track string
     * to tell whether a real title is shown.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint for the transport controls; applyThemeColors replaces it from the toolbar
     * theme or from the swatch text color.
     */
    private int accentColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators; applyThemeColors sets it to a secondary color of
     * the toolbar theme, or to accentColor when there is no toolbar theme.
     */
    private int iconTintColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected and bindRequested as soon as a bind is asked
     * for, so onStart and playTrackAt do not bind twice while a connection is still on its way;
     * onStop clears both. cacheBound follows the cache connection.
     */
    private boolean serviceBound = false, cacheBound, bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created anew on each cache-service connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * playlistExpandable means the list is built or loaded by the playlist manager service rather
     * than in onCreate; progressWhenReady records that the refresh spinner was asked for before
     * its menu item existed; needRefresh keeps the refresh item in the options menu;
     * retainingInstance is set on a retained configuration change and cleared in onPause.
     * playlistExpandable, progressWhenReady and needRefresh are saved in the instance state.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance,
            progressWhenReady, needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it, and it survives restarts through the instance state so onCreate can
     * restore the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It may be the very object the audio service plays, because
     * onServiceConnected adopts the service's object when both name the same playlist.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingCache;

    /**
     * Found lazily by id; updatePlayButtons keeps exactly one of the two visible when both exist.
     */
    private ImageButton playButton, pauseButton;


    /**
     * Looked up again on every updateControls call and dropped in onStop, so it is null between
     * onStop and the next updateControls.
     */
    private SeekBar seekBar;

    private TextView titleView, currentTimeView, totalTimeView;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Switches for the per-track context menu entries and the share option; all start enabled, and
     * each is checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            shareOptionEnabled = true;

    /**
     * Visibility the blink runnable gives the current time view next; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the track info
     * callbacks post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is the display rotation read in onCreate. autoPlayTrack is the
     * "AutoPlayTrack" launch extra, -1 when absent; the first of onServiceConnected or refreshList
     * to see both the service and a playlist uses it and sets it back to -1.
     */
    private int displayRotation = -1, autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with whatever
     * the service plays and runs any pending autoplay; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service object; the result
            // may be null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A service paused on this playlist makes the current time view blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.State state = audioService
                        .getState();
                if (state == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService
                        .getPlaylist();
                // An idle service takes this playlist, starting at position 0 and with auto-resume
                // off.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // When both sides name the same playlist, the activity switches to the
                    // service's object so the current index and player state shown are the ones
                    // being played, and the adapter is pointed at that object. A service busy with
                    // a different playlist is left untouched.
                    playlist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // A track index from the launch intent comes before a pending play-from-start.
                // Both are used up here, so a later reconnect does not start playback again.
                // As in refreshList, autoplay never interrupts playback.
                if (autoPlayTrack >= 0) {
                    // Example: the service is paused on this same playlist and autoPlayTrack is 3;
                    // the condition is false, nothing starts, and the request is still cleared
                    // below.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(playingPlaylist))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn again now that the service can also report the modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile is called before loadAndMerge brings in this activity's own cache file,
            // and only then does the sync task compare the entries with the playlist. owner must
            // be set before execute because doInBackground reads the activity through it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio553174_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio553174.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is kept; only the flag and the pending cache
            // controller are cleared.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Each run flips the current time view between visible and invisible; the blinker is started
     * when playback is paused, and resetBlink stops it and forces the view visible.
     */
    private BlinkHelper blinker = new BlinkHelper(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible
                                ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service once a second while it plays: it moves the seek bar and time label to the
     * current position and reposts itself only if the service still plays, so the loop ends by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar runs the next poll on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Names of the activity classes that count as parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the content ad layout after the superclass's delayed-load step.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Left empty, so nothing from the superclass runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch gave no color; the controls bar then keeps its background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch text color becomes the accent; when it is -1, applyThemeColors takes the
        // accent from the toolbar theme instead.
        applyThemeColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // 50 is the request code requestSettingsPermission uses for the system write-settings
        // screen. The result code is not looked at: canWriteSettings is asked again, and on
        // success the waiting sound action moves on to its storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1
                        && pendingIndex != -1) {
                    applyWithPermission(pendingType, pendingIndex);
                }
            } else {
                // Permission still missing, so the waiting action is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play hands the activity's playlist to the service and asks it to start at the playlist's
        // current index, or 0 without a playlist. Without a connected service the tap does
        // nothing.
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE",
                    0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.prev) {
            // With the service on this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn, so nothing starts playing.
            // isPlayingCurrentPlaylist already ensures audioService is not null.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the step came from the user.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and announces the new one in a
            // toast.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // new mode.
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 marks a menu item without an id; such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;

        // The group id picks the action and the item id holds the list position, as
        // onCreateItemContextMenu set them up.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm sounds are system settings, so the
                // write-settings check comes first; with it granted, applyWithPermission goes on
                // to the storage check, and without it the user is asked to open the settings
                // screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Share for one track: the text comes from formatNowPlaying, falling back to
                    // the app name, and goes out as a plain-text ACTION_SEND; a missing item or
                    // playlist shows a toast instead.
                    intent = null;
                    AudioItem ai;
                    if (playlist != null) {
                        ai = playlist.getItem(itemId);
                        if (ai != null) {
                            String m = formatNowPlaying(ai);
                            if (m.length() == 0) {
                                m = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, m);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info: the item is remembered and the progress dialog shown; preparing
                // dialog 3 starts the lookup for pendingItem.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play, allowed only for cacheable items that are not live streams.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null && ai.isCacheable()) {
                        if (!ai.type.isLiveStream()) {
                            PendingIntent pendingStartDownloadIntent = null;
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Android treats PendingIntents whose intents differ only in extras
                            // and that share a request code as the same one, and with flag 0 the
                            // older extras would be kept, so distinct codes keep each track's
                            // autoplay intent apart.
                            int requestCode = IdGenerator.nextId();
                            Playlist p = playlist;
                            String title = ai.title;
                            // The intent fired when the download ends: it starts playback of this
                            // track in AudioService, carrying the playlist id, the manager's
                            // action prefix, the title when there is one, and a PendingIntent that
                            // reloads the saved playlist file so the service can rebuild the list.
                            Intent autoStartIntent = new Intent(
                                    "com.normerio.AlanWalkerBestSOng.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoStartIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX",
                                    itemId);
                            autoStartIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE",
                                    0);
                            if (p != null) {
                                autoStartIntent.putExtra(
                                        "com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_ID",
                                        p.playlistId);
                            }
                            autoStartIntent.putExtra(
                                    "com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553174_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoStartIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TITLE",
                                        title);
                            }
                            Intent reloadPlaylistIntent = Audio553174_PlaylistManager.buildLoadIntent(this, "Audio553174_playlist.json");
                            autoStartIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(), reloadPlaylistIntent, 0));
                            // getService can return null; that case shows an error toast and
                            // starts no download.
                            pendingStartDownloadIntent = PendingIntent.getService(this, requestCode,
                                    autoStartIntent, 0);
                            if (pendingStartDownloadIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                                // autoplay PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(ai.uri, false,
                                            true, pendingStartDownloadIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.normerio.AlanWalkerBestSOng.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.normerio.AlanWalkerBestSOng.extra.FROM_URI",
                                            ai.uri);
                                    downloadIntent.putExtra(
                                            "com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY_INTENT",
                                            pendingStartDownloadIntent);
                                    startService(downloadIntent);
                                }
                                Audio553174.getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                return true;
            // Download only: the same checks as above, with AUTOPLAY false and no PendingIntent;
            // downloadFile is used when the cache service is bound.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null && ai.isCacheable()) {
                        if (!ai.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.normerio.AlanWalkerBestSOng.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.normerio.AlanWalkerBestSOng.extra.FROM_URI",
                                        ai.uri);
                                downloadIntent.putExtra(
                                        "com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(ai.uri);
                            }
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            // Both groups play the chosen track and then reach the shared return true after the
            // switch.
            case 14:
            case 15:
                playTrackAt(itemId);
                Audio553174.getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service plays; for any other row nothing is sent. startPosition and
                // auto-resume are reset before the intent goes out.
                if (audioService != null && playlist != null) {
                    boolean canPause = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (canPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Resets the saved play position to 0. For the current track of the playing playlist
            // the service also seeks to 0; for any other row only the cache service's stored
            // position is reset, and only when that service is bound. The list is redrawn when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean isCurrent = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSeekPosition(playlist
                                    .getUri(itemId), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setSeekPosition(playlist
                                    .getUri(itemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
                //Delete
                if (playlist != null) {
                    // Deleting goes straight to the bound cache service, or through a DELETE
                    // intent to AudioCacheService when it is not bound.
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.normerio.AlanWalkerBestSOng.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.normerio.AlanWalkerBestSOng.extra.FROM_URI",
                                    ai.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by the groups that break out of the switch: ringtone, notification, alarm, share
        // and play.
        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio553174_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles them often; the
        // other buttons need only the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getAppIndex(this);
        }

        // reloadItem is set when the track info dialog was open or a lookup was pending. It forces
        // a fresh playlist load below.
        boolean reloadItem = false;
        // Restores the fields onSaveInstanceState wrote, under the same keys; the restored status
        // text is put back in the title view at once.
        if (savedInstanceState != null) {
            reloadItem = showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                reloadItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        if (getIntent() != null) {
            // An "AutoPlayTrack" extra names a track to start once the service and playlist are
            // both ready; -1 means none.
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack",
                    -1);
            getIntent().getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // When the manager service is not already loading, the playlist is either requested from
        // it, for expandable lists, or built right here from resource arrays and shown.
        if (!Audio553174_PlaylistManager
                .isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio553174_track_types,
                            R.array.Audio553174_track_files);
            // needRefresh keeps the refresh item in the options menu for lists the manager can
            // expand again.
            if (playlistExpandable) {
                needRefresh = true;
                // A saved list may be up to a day old. 0 is passed instead when restoring the
                // track info dialog or a pending lookup.
                long maxAge = (showingTrackInfo || reloadItem)
                        ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {


                // The inline list comes from four parallel resource arrays: files, titles,
                // descriptions and track types. Its name, expand mode and id match the ones
                // expandPlaylist uses, and the saved shuffle and repeat modes are applied before
                // build.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.playlistName = "Audio553174/playlist_0";
                pb = pb.loadFromResources(this,
                        R.array.Audio553174_track_files,
                        R.array.Audio553174_track_titles,
                        R.array.Audio553174_track_descriptions,
                        R.array.Audio553174_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.playlistId = getClass().getName();
                playlist = pb.build();
                refreshList();
            }
        } else {
            // A load is already running and its result will arrive through the playlist receiver.
            // Only on a first create are the expandable and refresh flags worked out again, since
            // a restore brings them from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio553174_track_types,
                                R.array.Audio553174_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner; showRefreshMenu defers this
            // until the menu exists.
            if (Audio553174_PlaylistManager
                    .isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout llAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, llAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Returns "audio_event": the lowercase activity type with an "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown in the toolbar when room allows, or removed altogether when
        // sharing is off.
        if (shareOptionEnabled) {
            MenuItem act = menu.findItem(R.id.share);
            if (act != null) {
                act.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (act != null) {
                    act.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    act.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The refresh item is kept and remembered only when a refresh is possible. A spinner asked
        // for before the menu existed is shown now that refreshMenuItem is set.
        if (needRefresh) {
            refreshMenuItem = menu
                    .findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode m;
        Playlist.ShuffleMode sm;
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items count as handled only with a playlist present; otherwise the item goes
            // on to the superclass. The shuffle items are applied without being marked handled, so
            // the superclass also sees them.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    m = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(m, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    m = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(m, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    m = Playlist.RepeatMode.OFF;
                    setRepeatMode(m, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager expands the playlist, so
                // refreshList can scroll back to it when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text for the whole screen. With a loaded track it is the service's
                // now-playing text wrapped in listening_to, unless that text is the no_track
                // placeholder, and a remote item's URI is appended after a space. Without a loaded
                // track the playlist's current item is formatted instead; with nothing at all the
                // app name is used.
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0
                            && !t.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, t);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(ai);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are written on every pause, so restoreListIndex can
        // return to them later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track info dialog; its views are filled from the trackInfo fields each
        // time it is prepared, which also happens through applyTrackInfoViews.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View v;
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title text.
                    String text = trackInfoTitle != null
                            && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }
                // Each optional section has a heading, a divider view and a text view; all three
                // are shown when the field has text and hidden with GONE when it is null or empty.
                // The same pattern repeats for album, year, shoutcast data and description.
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll applies the saved offset after the dialog has
                            // laid out the new text.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog; preparing it starts the lookup for pendingItem, so
            // each showDialog(3) starts one background task and keeps it in pendingTask for
            // cancelling.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the stream metadata lookup unless their URI equals lastBadUri;
                // then the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        pendingItem = item;
                        MetadataLoader resolver = new MetadataLoader(new Audio553174_TrackResolveListener(this, item));
                        pendingTask = resolver;
                        resolver.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;

                TrackInfoTask.Listener l = new Audio553174_InfoLoadListener(this, item);
                // Asset tracks are opened through the asset manager, with the playlist's folder
                // path in front when it has one. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(l);
                    pendingTask = loader;
                    try {
                        String filePath = item.uri;
                        String folderPath = playlist != null ? playlist.folderPath : null;
                        if (folderPath != null && !"".equals(folderPath)) {
                            filePath = folderPath + "/" + filePath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        loader.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio553174_InfoFailureRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track is looked up over HTTP by its URI.
                HttpInfoLoader loader = new HttpInfoLoader(l);
                pendingTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // No item is pending, for example after a restore where the lookup was lost. The
            // progress dialog is removed in a posted runnable, which runs after this prepare call
            // returns, and a toast says that no info could be had.
            if (handler != null) {
                handler.post(new Audio553174_ClearTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries in the shuffle and repeat submenus follow the saved modes each time
        // the menu is shown; a mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int smid =
                        (sm == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sub.findItem(smid);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode m = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (m) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sub.findItem(repeatId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are menu groups, not RingtoneManager types, so each group is mapped to
        // its type. An empty result array, as from an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAction(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAction(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAction(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting action is forgotten after every result, granted or not, and also after codes
        // the superclass handled.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built lists are refreshed on restart; the inline list from resources needs
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio553174_PlaylistManager
                    .getStatus(this);
            // An expanded list is expanded again. A saved one is reloaded if it is under a day
            // old.
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is written only when one exists; onCreate treats its presence as a
        // reason to reload the playlist.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view so the description reopens
        // where it was left.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start: bindRequested blocks a second bind while the
        // first connection is still on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.normerio.AlanWalkerBestSOng.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the controls can
            // connect before any playback.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, and each connection
        // starts a fresh sync task.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered only while their field is null; onStop unregisters them and
        // nulls the fields, so each start registers each receiver once.
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter myFilter = new IntentFilter(
                    "com.normerio.AlanWalkerBestSOng.broadcast.STATE_CHANGED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.broadcast.NOW_PLAYING_TEXT_CHANGED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.broadcast.POSITION_CHANGED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.broadcast.TRACK_CHANGED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, myFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter myFilter = new IntentFilter(
                    "com.normerio.AlanWalkerBestSOng.SetRingtoneService.RINGTONE_SET");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.SetRingtoneService.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        myFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter myFilter = new IntentFilter(
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            myFilter.addAction(
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        myFilter);
            }
        }

        // Controls are set from whatever service reference is held now; onServiceConnected
        // refreshes them again once the bind completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-built list is saved on stop unless a save is already under way.
        if (playlistExpandable
                && !Audio553174_PlaylistManager
                .isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // The bind flags are cleared together so the next onStart binds again.
        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped so setTrackTitle and updateControls look them up
        // again after the restart.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        Audio553174.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Entries use the group id for the action and the list position as item id, which
        // onContextItemSelected reads back. A valid position without an item still gets the sound
        // and share entries under a generic header.
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only where hasTelephony is true, which includes a missing
            // TelephonyManager.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // CacheContextMenu adds the cache-related entries for this position.
            CacheContextMenu.addItems(menu, position, playlist, audioService, audioCacheService);
        }

    }


    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year
     * exist in brackets joined by commas, then the URI for remote items; an item without a title
     * uses its URI. Example: title "Song", album "Hits", artist "", year "1999" gives "Song (Hits,
     * 1999)". The result is always wrapped in the listening_to string, so a null item yields that
     * string around empty text.
     */
    private String formatNowPlaying(AudioItem ai) {
        String nowPlaying = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (ai.isRemote()) {
                    nowPlaying
                            += (nowPlaying.length() > 0 ? " " : "") + ai.uri;
                }
            } else {
                String uriString = ai.uri;
                if (uriString != null && uriString.length() > 0) {
                    nowPlaying = uriString;
                }
            }
        }

        return getString(R.string.listening_to,
                nowPlaying);
    }

    /**
     * False for a null URI or one equal to lastBadUri; the live-stream lookup runs only for URIs
     * that pass.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Volatile, so a value written on one thread is seen at once by others; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadUri;

    /**
     * pendingItem and pendingTask describe the track info lookup in progress; both null means
     * none. onCreate treats a restored pendingItem as a reason to reload the playlist.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and the info listeners and saved
     * across restarts; trackInfoScrollY is the description's scroll offset.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Forgets the pending lookup.
     */
    void resetTrackState() {
        // The task is not cancelled here; the progress dialog's cancel listener and onDestroy do
        // that.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Writes the track info fields into the info dialog's views, as its prepare step does.
     */
    void applyTrackInfoViews() {
        // Nothing happens until onCreateDialog(2) has built the dialog.
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Redoes the info dialog's show/hide pass over its sections.
     */
    void refreshTrackInfoViews() {
        applyTrackInfoViews();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled and the service reference dropped before the
        // superclass finishes the teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it while a lookup runs
                // stops the lookup and removes the dialog, so the next showDialog(3) builds and
                // prepares a new one and starts a new lookup.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    Audio553174.this.removeDialog(3);
                                }
                            }
                        }
                );
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Dialog 2 inflates the info layout into trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read. Both OK and cancel clear showingTrackInfo, so a
                // restart does not reopen a dismissed dialog.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Ends the pending lookup at once, then does the UI work in a runnable posted to the main
        // thread: it removes the progress dialog, fills the trackInfo fields and shows dialog 2.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            Audio553174.this.removeDialog(3);
                            String s;
                            // Only the exact TrackMetadata.empty() instance counts as no data,
                            // since references are compared. With data, the title is the item
                            // title, two line separators and the song title, so "Radio" and "Song
                            // X" give "Radio", a blank line, "Song X"; an empty song title leaves
                            // the item title alone. The shoutcast section lists online status,
                            // listeners, peak, maximum and bitrate, one per line.
                            if (info != null &&
                                    info != TrackMetadata.empty()) {
                                String cr = System.getProperty("line.separator");
                                trackInfoTitle = (info.getSongTitle().length() > 0)
                                        ? item.title + cr + cr
                                        + info.getSongTitle() : item.title;
                                s = ((info.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + cr + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + cr + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + cr + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + cr + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                s = "";
                            }
                            trackInfoShoutcast = s;
                            // Artist, album and year are emptied so onPrepareDialog hides those
                            // sections; the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            Audio553174.this.showDialog(2);
                            isNewUri(item.uri);
                        }
                    }
            );
        }
    }

    private void setTrackTitle(String text) {
        // statusText is set even when the view cannot be found, so the text is kept until the view
        // appears.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    private void setCurrentTime(String text) {
        // Looked up on first use and cached; the total time view follows the same pattern.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // The local playlist's index moves first, so the adapter and the play intent agree on the
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; with no adapter, no item or no service, the call
        // only changes the local selection.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        //noinspection ConstantConditions
        AudioItem ai = (a != null)
                ? a.getItem(position)
                : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The service gets the activity's playlist and is told to play the given index from
            // position 0.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX",
                    position);

            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound yet, it is bound now with the same play intent and
            // onServiceConnected refreshes the controls; otherwise the controls are refreshed at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Takes the accent from the argument, or with -1 from the toolbar theme's text color; with -1
     * and no toolbar theme the previous accentColor stays. Play, pause, previous, next, the title
     * and both time texts get the accent, while the shuffle and repeat indicators get
     * iconTintColor, the theme's secondary color for that accent or the accent itself when there
     * is no theme.
     */
    private void applyThemeColors(int accent) {
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (accent == -1) {
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils
                        .getToolbarTheme(this, toolbarTheme));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        iconTintColor = accentColor;
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils
                    .getSecondaryColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), accentColor);
        }


        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Shows pause and hides play only when the caller says it plays and the service is on this
     * playlist; in any other case play is shown and pause hidden.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of a sound action when the app cannot change system settings: the action is
     * parked in pendingType and pendingIndex and a confirm dialog explains why. OK opens the
     * system write-settings screen for this package with request code 50, answered in
     * onActivityResult; Cancel, back or any other button drops the parked action.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.normerio.AlanWalkerBestSOng"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step, which needs the external storage write permission. With it, the action runs at
     * once by type and the parked values are cleared. Without it, the permission is requested with
     * the menu group as request code, so onRequestPermissionsResult can map the answer back to a
     * type; when the system says a rationale should be shown, a confirm dialog comes first and its
     * OK sends the same request.
     */
    private void applyWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals type here, since it was set at the
                                        // start of the method.
                                        ActivityCompat.requestPermissions(Audio553174.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1: {
                    setRingtoneAction(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneAction(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneAction(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Runs its checks in order and stops at the first failure with a toast: storage mounted,
     * playlist present, valid position with an item, not a live stream, and telephony present for
     * the ringtone type. On success SetRingtoneService gets the item, the playlist's folder path
     * and the RingtoneManager type; its answers arrive as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneAction(int listPosition, int type) {
        if (!isExternalStorageMounted()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        } else {
            AudioItem ai = playlist.isValidIndex(listPosition)
                    ? playlist.getItem(listPosition)
                    : null;
            if (ai == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (ai.type.isLiveStream()) {
                String typeLabel = getTypeLabel(type);
                String fmt = getString(R.string.unable_to_set_live_stream,
                        typeLabel);
                Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent setRingtoneIntent = new Intent(this,
                        SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.normerio.AlanWalkerBestSOng.SetRingtoneService.AUDIO_ITEM", ai);
                setRingtoneIntent.putExtra("com.normerio.AlanWalkerBestSOng.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                setRingtoneIntent.putExtra("com.normerio.AlanWalkerBestSOng.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers pass only these three types.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(type));
    }

    /**
     * With the refresh item present, a progress view replaces its icon; otherwise
     * progressWhenReady records the request and onCreateOptionsMenu applies it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    /**
     * Brings the cache service's per-track entries in line with the files on disk and with the
     * audio service's current state. It runs on a worker thread and reads the activity's fields
     * through owner; the loops check isCancelled between tracks so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio553174 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // isConnected gates the file checks and isWifi gates queued downloads.
                boolean cacheAvailable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isWifi();
                if (owner.audioService != null) {
                    AudioItem current = null;
                    // When the service plays a different playlist, current is AudioItem.empty(),
                    // so no row matches the current track.
                    boolean checkCurrent = owner.playlist.isSamePlaylist(owner.audioService
                            .getPlaylist());
                    if (checkCurrent) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    for (int i = 0, n = owner.playlist.size();
                         i < n
                                 && !isCancelled();
                         ++i) {
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean sameTrack = ai.isSameItem(current);
                            CacheItem item = null;
                            if (owner.audioCacheService.hasItem(uri)) {
                                item = owner.audioCacheService.getCacheItem(uri);
                                // An entry flagged as cached whose file check fails loses the
                                // flag.
                                if (item.cached) {
                                    boolean exists = cacheAvailable
                                            && owner.audioCacheService
                                            != null &&
                                            item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(item.fileName))
                                            .exists();
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheItemStatus cacheItemStatus = item.status;
                                    // A downloaded entry not yet flagged is flagged when its file
                                    // exists, or reset to NONE when it does not.
                                    if (cacheItemStatus == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean fileExists = cacheAvailable
                                                && owner.audioCacheService
                                                != null &&
                                                item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(owner.audioCacheService.getFilePath(item.fileName))
                                                .exists();
                                        if (fileExists) {
                                            owner.audioCacheService
                                                    .setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheItemStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheItemStatus itemStatus =
                                        item.status;
                                // Queued entries are downloaded only when isWifi is true and only
                                // for cacheable, non-live items. Entries still marked PLAYING or
                                // STREAMING that are not the service's current track are set to
                                // STOPPED.
                                if (downloadAllowed &&
                                        itemStatus ==
                                                CacheItem.CacheItemStatus.QUEUED) {
                                    if (ai.isCacheable() &&
                                            !ai.type.isLiveStream()) {
                                        owner.audioCacheService
                                                .downloadFile(
                                                        ai.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                        itemStatus ==
                                                CacheItem.CacheItemStatus.STREAMING)
                                        && (!checkCurrent ||
                                        !sameTrack)) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (checkCurrent && sameTrack) {


                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run; playback
                    // statuses are left alone.
                    for (int i = 0, n = owner.playlist.size();
                         i < n
                                 && !isCancelled();
                         ++i) {
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean exists = cacheAvailable
                                            && owner.audioCacheService
                                            != null &&
                                            item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(item.fileName))
                                            .exists();
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheItemStatus cacheItemStatus = item.status;
                                    if (cacheItemStatus == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean fileExists = cacheAvailable
                                                && owner.audioCacheService
                                                != null &&
                                                item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(owner.audioCacheService.getFilePath(item.fileName))
                                                .exists();
                                        if (fileExists) {
                                            owner.audioCacheService
                                                    .setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheItemStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn on the main thread only when an entry changed and the task was
            // not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled()
                    &&
                    updated &&
                    owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void hideRefreshMenu() {
        // Removes the spinner and clears any deferred request for it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }


    private boolean isPlayingCurrentPlaylist() {
        // True only when the service, a local playlist and a matching playlist on the service all
        // exist; most controls act on the service only in this case.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist());
    }

    // Carries the service's current track and state over to a reloaded playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService
                    .getPlaylist();
            if (playingPlaylist != null) {
                Playlist.getPlaylistIndex();
                // If the service already holds the activity's playlist object, only its state is
                // copied. Otherwise the service must play the same playlist by identity, or the
                // method returns without handing anything over.
                if (!playingPlaylist.isSameInstance(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is searched in the new list,
                    // first as an item and then by URI. Example: the track sat at 4 and the
                    // reloaded list has it at 7, so 7 is used; -1 leaves the new list's index
                    // unchanged.
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Updates the transport controls from the audio service's local broadcasts while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback of another list does not move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.normerio.AlanWalkerBestSOng.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // The state extra must name an AudioService.State constant; a missing or unknown
                // name makes valueOf throw.
                String stateName = intent
                        .getStringExtra("com.normerio.AlanWalkerBestSOng.extra.STATE");
                intent.getIntExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE",
                        0);

                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);


                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;


                    case Playing:
                        // Playing refreshes all controls, which also starts the once-a-second
                        // progress poll.
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayButtons(false);


                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);


                        resetBlink();
                        // Stopped resets progress and time, and blanks the title unless it already
                        // shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows can show the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                    "com.normerio.AlanWalkerBestSOng.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition = intent
                            .getIntExtra("com.normerio.AlanWalkerBestSOng.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (
                    "com.normerio.AlanWalkerBestSOng.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent
                        .getStringExtra(
                                "com.normerio.AlanWalkerBestSOng.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. A stopped service blanks the title
                // unless it already shows that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (
                    "com.normerio.AlanWalkerBestSOng.broadcast.TRACK_CHANGED".equals(action)) {
            } else if (
                    "com.normerio.AlanWalkerBestSOng.broadcast.ERROR".equals(action)) {

                String errorMessage = intent
                        .getStringExtra(
                                "com.normerio.AlanWalkerBestSOng.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a missing one changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (
                    "com.normerio.AlanWalkerBestSOng.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if (
                    "com.normerio.AlanWalkerBestSOng.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlists the manager service loads or expands and makes them the activity's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LoadStatus status;
            Playlist p;
            Playlist.ShuffleMode sm;
            Playlist.RepeatMode rm;
            boolean isPlaying;

            if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this list is worked out before playlist is replaced:
                // true when the service has no playlist or the same one as the old list.
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap and applied to the loaded list, so
                // the user's settings win over what the file held.
                rm = getRepeatMode();
                sm = getShuffleMode();
                p = Audio553174_PlaylistManager
                        .getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // The service is brought onto the new list, the screen redrawn, and the list
                    // saved back to its file through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // As on connect, a service paused on this list makes the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is built again from the resources.
                expandPlaylist();
            } else if (
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // spinner is removed.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .isSamePlaylist(playlist)
                        );
                rm = getRepeatMode();
                sm = getShuffleMode();
                p = Audio553174_PlaylistManager
                        .getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if (
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if (
                    "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent
                        .getStringExtra(
                                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.STATUS");
                if (stateName == null) {
                    return;
                }
                // The status extra must name a LoadStatus constant. Any other string makes
                // valueOf throw. A missing extra returns early above.
                status = LoadStatus.valueOf(stateName);
                switch (status) {
                    case ERROR_EXPANDING:
                        // An expansion error removes the spinner; other statuses need nothing
                        // here.
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, opened by name; the list position uses
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.normerio.AlanWalkerBestSOng.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True when external storage is mounted with read and write access; setRingtoneAction needs
     * it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved position. Once both the service and a playlist exist, a pending autoplay runs
     * only when the service is stopped or paused on another list; with nothing pending the method
     * returns before touching the flags.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio553174);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached after either autoplay branch, so a pending request is used once.
            autoPlayPending = false;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or a touch
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog =
                builder.create();
        //noinspection ConstantConditions
        dialog.show();
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.LOAD", null,
                Audio553174.this, Audio553174_PlaylistManager.class);
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME",
                "Audio553174_playlist.json");
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio553174_PlaylistManager.class);
        // The manager is handed an empty list with the same name, id and modes as the inline
        // build, together with the resource array ids to fill it from; it is asked to save the
        // result, and PLAYLIST_EXPANDED comes back. The spinner shows until then.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(Audio553174.this);
        pb.playlistName = "Audio553174/playlist_0";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();
        Audio553174_PlaylistManager
                .setCurrentPlaylist(
                        pb.build());
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553174_track_files);
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553174_track_titles);
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553174_track_descriptions);
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553174_track_types);
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME",
                "Audio553174_playlist.json");
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshMenu();
    }


    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * mode name; commit writes synchronously, so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins; the playlist, the service and OFF are used only when no
        // preferences object is available.
        Playlist.RepeatMode m = readSavedRepeatMode();
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defMode);
            // The stored name must be a RepeatMode constant, or valueOf throws; a missing entry
            // reads as OFF.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode state) {

        // ALL_TRACKS and ONE_TRACK tint the icon with the accent, ONE_TRACK also swapping to the
        // repeat-one icon; OFF shows the plain icon in iconTintColor.
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int tint = iconTintColor;
            switch (state) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
        // player state name and current index when a playlist exists.
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the stored row, or to the top when none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.action.SAVE", null,
                Audio553174.this, Audio553174_PlaylistManager.class);
        intent.putExtra(
                "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME",
                "Audio553174_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is set before the SAVE
        // intent is sent.
        Audio553174_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created on first use and reused, its text replaced on each call; null
            // or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(Audio553174.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void resetBlink() {
        // Does nothing until the current time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled only
        // when there is no local list or hasSameOrder says its order differs from the local one;
        // SEQUENTIAL changes only the mode. The choice is stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService
                .getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, ending with SEQUENTIAL.
        Playlist.ShuffleMode m = readSavedShuffleMode();
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode m = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defState = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs
                    .getString("PLAYLIST_MODE", defState);
            // The stored name must be a ShuffleMode constant, or valueOf throws; a missing entry
            // reads as SEQUENTIAL.
            m = Playlist.ShuffleMode.valueOf(modeName);
        }
        return m;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode state) {

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int tint = iconTintColor;
            // SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL sets the
            // shuffle icon in iconTintColor.
            switch (state) {
                case SHUFFLE:
                    tint = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }


    private void updateControls() {
        // Refreshes seek bar, time labels, title and buttons from the service. When the service is
        // not on this playlist, everything is reset to zero, the title shows no_track and the list
        // is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // With a loaded track the bar's maximum is the duration and its progress the position,
            // both in the service's own units; -1 from either shows 0:00. The title is replaced
            // only when none is shown or it shows no_track.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String time;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int total = audioService.getDuration();
                if (total != -1) {
                    time = TimeFormatter.format(total);
                } else {
                    time = "0:00";
                }
                setTotalTime(time);

                // The progress poll starts only while playing and stops itself once playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call. User drags seek the service only while it
            // plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService == null) {
                                    return;
                                }
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter
                                        .format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            // The buttons follow the service's playing state.
            updatePlayButtons(audioService.isPlaying());
        }
    }
}
