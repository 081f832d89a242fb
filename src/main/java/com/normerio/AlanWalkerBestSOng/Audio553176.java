/*
 * Runs a music screen that lists a playlist, drives playback through a bound AudioService and
 * manages per-track caching, sharing and sound settings. The playlist either comes straight from
 * four resource arrays or, when expandable, is loaded, expanded and saved by a playlist-manager
 * service whose results arrive as local broadcasts to PlaylistManagerReceiver. onStart binds the
 * services and registers the three receivers, and onStop releases them. onServiceConnected
 * reconciles the activity's playlist with the service's and may start a requested track. Service
 * state broadcasts update the seek bar, time labels, play/pause buttons and blinking pause
 * indicator. Row context menu groups lead to sound-setting permission flows, sharing, a two-dialog
 * track-info lookup and cache downloads, while PlaylistCacheTask reconciles cache records with
 * files in the background.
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
 * Acts as PlaylistAdapter's row-click and row-context-menu listener, and refreshList passes it for
 * both roles when it creates the adapter. View.OnClickListener covers the transport and mode
 * buttons wired in onCreate.
 */
public class Audio553176 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Set in onCreate. playTrack, updateControls, onClick and AudioServiceReceiver call getAdapter
     * on it without a null check, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * restoreScroll and saveListState use it to restore and store the first fully visible row
     * under the "listIndex" key.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog (id 2) should show its data. Its OK button and cancel listener
     * clear it, and it is kept across recreation under "ShowingTrackInfo". onPrepareDialog fills
     * the dialog's views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The metadata lookup started in onPrepareDialog case 3. The progress dialog's cancel listener
     * and onDestroy cancel it, and showTrackInfo and resetTrackState drop the reference.
     */
    TrackInfoTask infoLoader;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable, and on recreation a non-null value makes onCreate request the playlist with a
     * max age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * URI that hasNewStatus compares against to decide whether a live stream is queried again. It
     * is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUri;
    /**
     * Values shown in the track-info dialog. onPrepareDialog hides the heading, divider and text
     * of any section whose value is null or empty. showTrackInfo sets artist, album and year to
     * empty, so from that path only the title, trackShoutcast and description can appear.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. onSaveInstanceState captures it only while the
     * dialog shows, and a posted scrollTo reapplies it once the description is laid out.
     * showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * -1 until onCreate asks AppInfo for it. It is passed to AppInfo.getAppName for the share-text
     * fallback.
     */
    int appIndex = -1;
    private boolean retainingInstance;
    /**
     * Whether the track list needs the playlist manager to expand it. onCreate uses it to choose
     * between the manager and building from resources, and onRestart and onStop use it to decide
     * whether to talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set by showRefresh when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu can start the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is kept across recreation.
     */
    private boolean needRefresh;
    private static boolean initialFlag = true;
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The refresh action item, or null when the menu has not been built or needRefresh removed the
     * item. showRefresh and hideRefresh swap its action view.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheController cacheController;
    /**
     * When set, track 0 is played once both the playlist and the service exist. onCreate clears
     * it, and onServiceConnected and refreshList reset it after use.
     */
    private boolean restorePending;
    /**
     * Obtained in onServiceConnected and kept after a disconnect, which clears only serviceBound.
     * Most callers therefore test audioService for null rather than the flag. onDestroy nulls it.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already showing instead
     * of queueing another one.
     */
    private Toast toast = null;
    /**
     * Colour of the transport buttons, the time and title labels and the active shuffle and repeat
     * indicators. applyToolbarColor replaces this initial value with the toolbar colour or a theme
     * colour.
     */
    private int accentColor = -536870913;
    /**
     * Colour of the shuffle and repeat indicators when they are off. applyToolbarColor derives it
     * from accentColor through the toolbar theme, or copies accentColor when no toolbar theme is
     * set.
     */
    private int tintColor = -536870913;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice. onStop clears it together with the unbind.
     */
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound in every onStart and unbound in onStop. Context menu actions call it directly when it
     * is non-null and otherwise fall back to intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Reconciliation task started when the cache service connects. onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * All four flags start true. They gate the ringtone, notification, alarm and share entries of
     * the row context menu and the matching branches of onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the options menu shows share as an always-visible icon; otherwise the share item
     * is removed.
     */
    private boolean shareInMenu = true;
    /**
     * seekBar and the three label views are looked up lazily by id. onStop nulls seekBar and
     * trackTitleView so they are fetched again from the current layout, and updateControls looks
     * seekBar up afresh on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Blink phase. On its next run the blinker shows the current-time label when this is true and
     * hides it when it is false.
     */
    private boolean timeLabelVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run flips the current-time label between visible and invisible, which makes the elapsed
     * time blink. It is started when playback is paused, and stopBlink stops it and leaves the
     * label visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the thread that constructed it, which is the main
     * thread. showTrackInfo and the info-dialog helpers post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the intent's "AutoPlayTrack" extra, or -1. onServiceConnected or refreshList
     * consumes it, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title should be refreshed or blanked, and kept across recreation under "StatusText".
     */
    private String statusText;
    /**
     * The activity's view of the track list. After onServiceConnected or a load broadcast it can
     * be the very instance the service plays, and then index and mode changes made here are seen
     * by both.
     */
    private Playlist playlist;
    /**
     * Content view and dialog of the info dialog (id 2). onCreateDialog creates them, and
     * onPrepareDialog and onSaveInstanceState read them.
     */
    private View infoDialogView;
    private Dialog infoDialog;
    /**
     * Menu sound type (1 to 3) and row of a sound-setting request that is waiting on a permission;
     * -1 in both means nothing is pending. They carry the request across the settings screen and
     * the permission dialog.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Local broadcast manager with which onStart registers and onStop unregisters the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls and starts the blink if this screen's list is
        // paused in the service. The reconciliation then makes both sides share one list: an empty
        // service list receives the activity's list, and an equal list is adopted by the activity
        // and the adapter, so later index and mode changes land on one object. A different list in
        // the service is left untouched.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isCurrentPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Needs both sides. Without a playlist yet, the PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // handlers and refreshList finish the hand-over once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track requested through the "AutoPlayTrack" extra wins over a pending restore,
                // and a restore plays index 0. Both are cleared after use so that a later
                // reconnect does not start playback again.
                // As in refreshList, autoplay never interrupts playback.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||. Example: the service is paused on this same list,
                    // so isStopped is false and the list matches; no track starts, but
                    // autoPlayTrack is still cleared. A service that is stopped, or paused on
                    // another list, plays the requested row.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            // getShuffleMode and getRepeatMode read the stored preferences first, so the icons
            // follow what the user last chose rather than the service's own list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference and bindRequested stays set,
        // so onStart does not bind again until onStop has unbound.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Prepares the cache records before the reconciliation task runs: selectFile and
        // loadAndMerge come first so PlaylistCacheTask reads the merged data. The task gets the
        // activity through its field rather than a constructor, and is kept in cacheTask so onStop
        // can cancel it.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio553176_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio553176.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears cacheBound and cacheController; cacheService is not reset here.
            cacheBound = false;
            cacheController = null;
        }
    };
    /**
     * Polls the service once per second while it plays. Each run copies the position into the seek
     * bar and label, and re-posts itself only while isPlaying holds, so pausing or stopping ends
     * the loop. A position of -1 shows "0:00". While audioService or seekBar is null it does
     * nothing and does not re-post.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then the non-empty values of album, artist and
     * year in brackets, separated by ", ". Example: title "Intro", album "Live", no artist
     * and year "1999" give "Intro (Live, 1999)"; with none of the three it is just "Intro". If
     * the item is remote, the URI follows after a space. Without a title the URI alone is used.
     * With neither, or with a null item, the text inside listening_to is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each separator is written only before a second or third value, so no leading or
                // trailing ", " appears. Example: artist "Band" and year "2001" without an album
                // give "Song (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // This branch does not check isRemote, so an untitled local item is shared by its
                // URI as well, while a titled local item never shows its URI.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Final check for permissions before applying sound settings.
     *
     * @param type Ringtone type (1 for ringtone, 2 for notification, 3 for alarm).
     * @param index The index of the selected audio item (0-based).
     */
    private void checkPermissionAndApply(int type, int index) {
        // The rationale dialog's positive button reads pendingType rather than the parameter, so
        // both fields are set before any branch runs.
        pendingType = type;
        pendingIndex = index;
        // The request code given to requestPermissions is the menu type itself, 1 to 3, and
        // onRequestPermissionsResult maps it back to a sound type. pendingIndex must survive until
        // that callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports an earlier denial. Its
            // positive button then issues the same request as the direct path below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives this one listener to both buttons, so which
                        // tells OK from Cancel. Cancel and any other value drop the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio553176.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // applySound takes RingtoneManager constants, not menu types. Any other type applies
            // nothing, but the pending request below is still cleared.
            switch (type) {
                case 1:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved playlist JSON file. The answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the
     * list is expanded from resources. maxAgeMillis travels as MAX_AGE_MILLISECS; onCreate passes
     * 0 or one day and onRestart one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.action.LOAD", null, this, Audio553176_PlaylistManager.class);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", "Audio553176_playlist.json");
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Forgets the pending lookup.
     */
    void resetTrackState() {
        // Only the references are dropped. Unlike the progress dialog's cancel listener, this does
        // not cancel the task.
        infoLoader = null;
        gettingTrackItem = null;
    }

    /**
     * Writes the track info fields into the info dialog's views, as its prepare step does.
     */
    void applyTrackInfoViews() {
        // Does something only after onCreateDialog(2) has built the dialog, and onPrepareDialog(2)
        // in turn fills nothing unless showingTrackInfo is set.
        if (infoDialog != null) {
            onPrepareDialog(2, infoDialog);
        }
    }

    /**
     * Redoes the info dialog's show/hide pass over its sections.
     */
    void refreshTrackInfoViews() {
        applyTrackInfoViews();
    }

    /**
     * Run on UI thread to display track info.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        // The loader references are dropped at once on the calling thread, while everything that
        // touches views or dialogs is posted to handler.
        infoLoader = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog entirely rather than hiding it, so
                    // the next showDialog(3) has onCreateDialog build a new one.
                    removeDialog(3);
                    String description;
                    // Empty metadata, including the shared empty() instance compared by reference,
                    // falls back to the item's title and an empty trackShoutcast, and that empty
                    // value hides the section.
                    if (meta == null || meta == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        description = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title from the metadata follows the item title after
                        // two line separators, so the item title, a blank line and then the song
                        // appear. An empty song title leaves only the item title.
                        trackTitle = meta.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + meta.getSongTitle() : item.title;
                        // The status block has five lines, one string resource each: online or
                        // offline depending on whether status is non-zero, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        description = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    trackShoutcast = description;
                    // Artist, album and year are emptied so that values from an earlier track do
                    // not remain; onPrepareDialog then hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), or onPrepareDialog
                    // leaves the views unfilled.
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, stores it under
     * "PLAYLIST_MODE" and shows the message if one is given. The options menu passes null, which
     * skips the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        // After the first shuffle, the service list is shuffled only when its order differs from
        // the activity's list. When both fields hold one instance, that list was just shuffled and
        // is not shuffled a second time. With no activity playlist, the service list is always
        // shuffled.
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) :
                    true)) {
                pl.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the new mode is stored
                // before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Draws the indicator in accentColor when shuffle is on and in tintColor otherwise. The
     * SHUFFLE case keeps the current drawable and only recolours it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, this sets the mode on the service itself rather than on the service's
     * list object, then on the activity's list, and stores it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and the other modes to the plain repeat
     * drawable. OFF is drawn in tintColor and the two repeating modes in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds an OK/Cancel alert that gives both buttons to okClickListener, so callers must switch
     * on the button id. cancelListener covers a back press or other cancellation, which reaches
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okClickListener);
        builder.setNegativeButton(android.R.string.cancel, okClickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the pause button only when isPlaying is true and the service plays this activity's
     * list; otherwise the play button shows. Example: with another screen's list playing, playing
     * is false here and this screen offers play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check if the given uri differs from the last uri that gave no stream info.
     */
    private boolean hasNewStatus(String uri) {
        // lastBadUri is volatile, so writes from other threads are seen here. A null uri always
        // returns false.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Asks the user for permission to write system settings; upon confirmation, checks for file access permission
     * and if it is confirmed, applies the requested ringtone, notification sound, or alarm sound.
     *
     * @param type Ringtone type (1 for ringtone, 2 for notification, 3 for alarm).
     * @param index The index of the selected audio item (0-based).
     */
    private void checkSettingsPermissionAndApply(final int type, final int index) {
        // The fields are set first because the dialog's OK leads to onActivityResult, which reads
        // them rather than these parameters.
        pendingType = type;
        pendingIndex = index;
        /*
        Show a simple confirmation dialog, and launch the system permission
        screen if the user confirms.
         */
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package with
                                // request code 50. onActivityResult then re-checks
                                // canWriteSettings and continues with the storage permission.
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.normerio.AlanWalkerBestSOng"));
                                startActivityForResult(writeSettingsIntent,
                                        50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Blank or null messages are ignored. The single Toast is created on first use with empty text
     * and then updated, so rapid messages replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit colour. The accent then comes from the text colour of the theme named
     * by the toolbar_theme attribute, or keeps its previous value when that attribute resolves to
     * 0. tintColor starts as the accent and, with a toolbar theme, becomes the theme's secondary
     * colour for that accent. The transport buttons and labels take the accent, and the indicators
     * take the tint until their update methods recolour them.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils
                        .getToolbarTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = toolbarColor;
        }
        this.tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarTheme(this, toolbarTheme), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in this order, external storage, a playlist, a valid index with an item, a live
     * stream and, for ringtones only, telephony, and the first failure shows a long toast. On
     * success SetRingtoneService receives the item, the playlist folder path and the
     * RingtoneManager type, and its result comes back to SetRingtoneReceiver.
     */
    private void applySound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types, and those three are all that the callers in this class pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.normerio.AlanWalkerBestSOng.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.normerio.AlanWalkerBestSOng.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                        intent.putExtra("com.normerio.AlanWalkerBestSOng.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity's cursor first, so the row is marked even when playback cannot start.
     * Playback starts only when the adapter has an item at index and the service exists, and then
     * the list is handed over before the play intent carries TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX", index);
            startService(intent);
            // With trackTitleView cleared, the next updateControls takes the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When the connection is not up, the same play intent is used to bind.
            // onServiceConnected then calls updateControls, so this path returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Menu types 1 to 3 must be
     * converted first: TYPE_ALARM is 4, so a raw menu type 3 would throw here.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons against no_track
     * see the latest value.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Hands the manager a playlist template through the static setCurrentPlaylist: its name,
     * automatic expansion, the current modes and this class name as id, with no items loaded from
     * resources here. The intent then asks the manager to build the items from the four resource
     * arrays and save them to the JSON file. The template is set before startService, so it is
     * current when the intent is handled. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553176_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistName = "Audio553176/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio553176_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553176_track_files);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553176_track_titles);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553176_track_descriptions);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553176_track_types);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", "Audio553176_playlist.json");
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * Binds the adapter to playlist, creating it on first use with this activity as both listeners
     * and the per-row layout. It then restores the saved scroll and handles a pending auto-play or
     * restore. Without a recyclerView it returns at once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        int selectedTrack = -1;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio553176));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected. Example: autoPlayTrack 3 with the service paused
            // on this list only clears the request, while a stopped service plays row 3.
            if (autoPlayTrack >= 0) {
                selectedTrack = autoPlayTrack;
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                    playTrack(selectedTrack);
                }
                autoPlayTrack = -1;
            } else if (restorePending) {
                selectedTrack = 0;
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                    playTrack(selectedTrack);
                }
            } else {
                // Neither request is pending, so there is nothing to play and restorePending is
                // already false.
                return;
            }
            restorePending = false;
        }
    }

    /**
     * A named file rather than getPreferences, so the shuffle and repeat modes are not tied to
     * this activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.normerio.AlanWalkerBestSOng.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // check shared preferences first
        Playlist.RepeatMode mode = loadRepeatPref();
        // loadRepeatPref already returns OFF when nothing is stored, so the playlist and the
        // service are consulted only when getPrefs yields null.
        if (mode == null) {
            // check playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // check service
                mode = audioService.getRepeatMode();
            } else {
                // default
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // check shared preferences first
        Playlist.ShuffleMode mode = loadShufflePref();
        // loadShufflePref already returns SEQUENTIAL when nothing is stored, so the playlist and
        // the service are consulted only when getPrefs yields null.
        if (mode == null) {
            // check playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // check service
                mode = audioService.getShuffleMode();
            } else {
                // default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the enum name that setRepeatMode stored, and a missing key yields OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            Playlist.RepeatMode defValue = Playlist.RepeatMode.OFF;
            String modeName = prefs.getString(key, defValue.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the enum name that setShuffleMode stored, and a missing key yields SEQUENTIAL. valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            Playlist.ShuffleMode defValue = Playlist.ShuffleMode.SEQUENTIAL;
            String modeName = prefs.getString(key, defValue.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row that saveListState stored in this activity's own preferences file, or to
     * row 0 when none is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully shown, and 0
     * is stored instead. These keys go to getPreferences, the per-activity file, not to the shared
     * file from getPrefs.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Player state and current track are written only when a playlist exists; the
                    // scroll row is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list counts as the same playlist as this activity's, whether or not
     * the service is playing. Most controls, and every branch of AudioServiceReceiver, use it to
     * ignore playback that belongs to another list.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device with no TelephonyManager counts as having telephony; otherwise any phone type
     * except PHONE_TYPE_NONE does. Only the ringtone entry and ringtone setting depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null
                || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage blocks sound setting.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Replaces the refresh item's view with the refresh_progress layout. Before
     * onCreateOptionsMenu has run the item is null, so the request is remembered in
     * startProgressWhenReady and repeated when the menu is built.
     */
    private void showRefresh() {
        boolean tryLater = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            tryLater = true;
        }
        startProgressWhenReady = tryLater;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. With this screen's list in the service, the seek
     * bar is enabled, its range set to the duration, the position, labels and title copied, and
     * the per-second poll started while playing. Otherwise everything resets to 0:00 and the
     * no_track title, the blink stops and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // the text is the no_track placeholder, so error text set by
                    // AudioServiceReceiver is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    position = audioService.getDuration();
                    timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // When no track is loaded yet, the bar stays enabled at 0 and the labels keep
                    // their text.
                    seekBar.setProgress(0);
                }
                // A user drag seeks only if this list is still the playing one at that moment, but
                // the label follows the thumb either way. Progress set by code reports fromUser as
                // false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to write
     * it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.action.SAVE", null,
                this, Audio553176_PlaylistManager.class);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.FILENAME", "Audio553176_playlist.json");
        Audio553176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the label visible, since the stop could land in the hidden
     * phase. Without a label view nothing is done.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the current track and player state
     * when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.getPlaylistIndex();
                // If the service still holds the activity's old playlist instance, the new list
                // replaces it without an index search. Any other service list must count as the
                // same playlist as newPlaylist, or the service keeps its own list.
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int idx = current.getCurrentIndex();
                    // The stored index is used only if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. Example: the playing entry sat at index 4 and is at
                    // index 2 after the reload, so indexOfItem finds 2 and that becomes the current
                    // index. An index that is not valid in the new list leaves the new list's
                    // current index as it was.
                    if (idx == -1 || !AudioItem.areSame(current.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            idx = newPlaylist.indexOfItem(playing);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Whenever the service had a list, its playback state is copied onto the new list,
                // so the new list reports the state the service is in.
                newPlaylist.playerState = audioService.getState();
            }
            // With no earlier service list, newPlaylist is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called when item is clicked.
     *
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are dropped before they reach
        // playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Provides OS context menu items.
     *
     * @param menu The context menu that is being built
     * @param position The position within the associated adapter's data set
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and the row position as its item id, which
        // onContextItemSelected reads back. Group 6 is track info, and groups 1 to 4 are ringtone,
        // notification, alarm and share. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which matches the check in applySound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // CacheContextMenu receives the row, the playlist and both services, so its entries
            // can depend on their current state.
            CacheContextMenu.addItems(menu, position, playlist, audioService, cacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553176_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. resultCode is not used: the
        // permission is read again with canWriteSettings, and if granted the pending request
        // continues into the storage-permission check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkPermissionAndApply(pendingType, pendingIndex);
                }
            } else {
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

    /**
     * Play hands over the activity's list and starts the service at that list's current index, or
     * at 0 without a list. Pause and stop only send their actions and need a service. Prev and
     * next drive the service while it plays this list; otherwise they just move the activity's
     * cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode, and
                // shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Decodes entries built in onCreateItemContextMenu: the item id is the row and the group id
     * the action. An id of -1 is not a row entry and goes to the superclass, as does any group not
     * handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // The sound entries first need the write-settings permission. With it, the flow
                // goes straight to the storage permission; without it, the confirm dialog and the
                // settings screen come first. pendingType and pendingIndex carry the request, and
                // all three cases return true even when the entry is disabled.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndApply(3,
                                    position);
                        } else {
                            checkSettingsPermissionAndApply(3,
                                    position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndApply(2,
                                    position);
                        } else {
                            checkSettingsPermissionAndApply(2,
                                    position);
                        }
                    }
                    return true;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndApply(1,
                                    position);
                        } else {
                            checkSettingsPermissionAndApply(1,
                                    position);
                        }
                    }
                    return true;
                // Shares describeItem's text as text/plain through ACTION_SEND, and falls back to
                // listening_to with the app name when that text is empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String title = describeItem(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo
                                                    .getAppName(this, appIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // The item is stored before showDialog(3) because onPrepareDialog case 3 reads
                // gettingTrackItem to start the loader.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            gettingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download with auto-play, only for cacheable items that are not live streams.
                // Each PendingIntent gets a fresh request code from IdGenerator, since extras do
                // not take part in PendingIntent matching and a reused code could match an earlier
                // one. One plays this row in AudioService; the other, nested as an extra, loads
                // this screen's playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    int requestCode = IdGenerator.nextId();
                                    Playlist p = playlist;
                                    String title = item.title;
                                    Intent autoPlayIntent = new Intent(
                                            "com.normerio.AlanWalkerBestSOng.audio.action.PLAY", null, this, AudioService.class);
                                    autoPlayIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX", position);
                                    autoPlayIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE", 0);
                                    if (p != null) {
                                        autoPlayIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_ID", p.playlistId);
                                    }
                                    autoPlayIntent.putExtra(
                                            "com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio553176_PlaylistManager.getPackagePrefix());
                                    if (title != null && !title.isEmpty()) {
                                        autoPlayIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TITLE", title);
                                    }
                                    Intent playlistLoadIntent = Audio553176_PlaylistManager.createLoadIntent(this,
                                            "Audio553176_playlist.json");
                                    autoPlayIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(),
                                                    playlistLoadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                            autoPlayIntent, 0);
                                    // A bound cache service starts the download directly;
                                    // otherwise the DOWNLOAD action goes to AudioCacheService with
                                    // AUTOPLAY true and the play PendingIntent. A null
                                    // PendingIntent shows the error toast instead.
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(item.uri, false, true,
                                                    pendingIntent);
                                        } else {
                                            Intent serviceIntent = new Intent(
                                                    "com.normerio.AlanWalkerBestSOng.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.
                                                    putExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI", item.uri);
                                            serviceIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra(
                                                    "com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(serviceIntent);
                                        }
                                        getEventKey();
                                        getActivityTitleForAnalytics();
                                        return true;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Plain download of a cacheable, non-live item, either directly or through the
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(item.uri);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.normerio.AlanWalkerBestSOng.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI",
                                                item.uri);
                                        serviceIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY",
                                                false);
                                        startService(serviceIntent);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    return true;
                // Both groups play the row just as a tap on it does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                // Deletes the row's cached file through the bound service, or through the DELETE
                // intent when no service is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.normerio.AlanWalkerBestSOng.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI",
                                        item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Pause and stop (groups 16 and 17) act only when the service plays this list and
                // the row is its current item; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist pl = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(pl);
                        if (sameList) {
                            boolean sameItem = playlist.isCurrentIndex(position);
                            if (sameItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist pl = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(pl);
                        if (sameList) {
                            boolean sameItem = playlist.isCurrentIndex(position);
                            if (sameItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist pl = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(pl);
                        if (sameList) {
                            boolean sameItem = playlist.isCurrentIndex(position);
                            if (sameItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                // For the current track of the playing list, this seeks to 0 and
                                // stores position 0 for the row's uri. For any other row only the
                                // stored position is reset, and only when the cache service is bound.
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setSeekPosition(playlist.getUri(position), 0);
                                }
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                return true;
                            }
                        }
                        if (cacheService != null) {
                            cacheService.setSeekPosition(playlist.getUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    return true;
            }
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen: it inflates the music controls into their stub, wires the buttons,
     * prepares the list, restores the saved dialog and menu state, reads the auto-play extra and
     * then obtains the playlist. Service binding waits for onStart, so the playlist reaches the
     * service later through onServiceConnected or the manager broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553176_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIndex == -1) {
            appIndex = AppInfo.getAppIndex(this);
        }
        // Restores the info-dialog state. A pending lookup, meaning a non-null gettingTrackItem,
        // sets showInfo for the max-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState
                    .getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            showInfo = gettingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view before any service data
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restorePending = false;
        // If the manager is not already loading or expanding, this screen starts the work. An
        // expandable list is loaded through the manager with a max age of 0 when track info was
        // showing or pending, and of one day (86,400,000 ms) otherwise. A fixed list is built at
        // once from the four resource arrays and shown.
        if (!Audio553176_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553176_track_types,
                    R.array.Audio553176_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || showInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistName = "Audio553176/playlist_1";
                builder = builder.loadFromResources(this,
                        R.array.Audio553176_track_files,
                        R.array.Audio553176_track_titles,
                        R.array.Audio553176_track_descriptions,
                        R.array.Audio553176_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553176_track_types,
                        R.array.Audio553176_track_files);
                // Only a fresh start recomputes these values; after recreation the saved ones
                // stand.
                needRefresh = playlistExpandable;
            }
            if (Audio553176_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialog ids: 2 is the track-info alert built around audio_track_info and kept in
     * infoDialog and infoDialogView for onPrepareDialog and onSaveInstanceState; 3 is the
     * indeterminate progress dialog shown while the lookup runs. Both OK and cancel on the info
     * dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling cancels the loader with interruption and removes the dialog. With no
                // loader running, the dialog is only dismissed.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-shown icon or is removed, and the refresh item is kept only when
     * needRefresh is set. A spinner requested before the menu existed is started now through
     * startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareInMenu) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference; onStop has already done the
        // unbinding.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked as handled fall through to the superclass. The shuffle items also return
     * false after setting the mode, and repeat items count as handled only when a playlist exists.
     * Mode changes made from the menu show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        String nowPlaying;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh stores the scroll position first, then expands the list from resources
            // again; the spinner stays until the manager reports back.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String title = "";
                // The share text prefers the service's now-playing text, unless it is the "no
                // track" text, with the URI appended when the item allows it. Next comes the
                // playlist's current item, and last the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                result = true;
                break;
            // Stop sends the stop action to the service whichever list it plays.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (result) {
            return result;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are stored on every pause, so restoreScroll finds
        // them on return.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For id 2 it fills the title and shows artist, album, year,
     * trackShoutcast and description, each with its heading and divider, only when non-empty. For
     * id 3 it starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleView = (TextView) infoDialogView.
                            findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        String title = getString(R.string.track_has_no_title);
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        }
                        titleView.setText(title);
                    }
                    View heading = infoDialogView.findViewById(R.id.artist_heading);
                    View divider = infoDialogView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.album_heading);
                    divider = infoDialogView.findViewById(R.id.album_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.year_heading);
                    divider = infoDialogView.findViewById(R.id.year_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    divider = infoDialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.description_heading);
                    divider = infoDialogView.findViewById(R.id.description_line);
                    textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // scrollTo is posted so that it runs after layout, when the
                            // description's height is known and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) infoDialogView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried only when their URI differs from lastBadUri.
                        // Otherwise the dialog opens with empty metadata.
                        if (hasNewStatus(item.uri)) {
                            gettingTrackItem = item;
                            TrackResolveListener listener = new TrackResolveListener(this, item);
                            MetadataLoader metadataLoader = new MetadataLoader(listener);
                            infoLoader = metadataLoader;
                            metadataLoader.execute(new String[] {
                                    item.uri
                            });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        InfoLoadListener listener = new InfoLoadListener(this, item);
                        // Asset items are opened from the app's assets, with a non-empty playlist
                        // folder path as prefix. Example: folder "music" and URI "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                            infoLoader = assetLoader;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folderPath : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetLoader.execute(new AssetFileDescriptor[] {
                                        afd
                                });
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // InfoFailureRunnable is posted instead of running the loader.
                                ioe.printStackTrace();
                                infoLoader = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new InfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other non-live item passes its URI to HttpInfoLoader.
                            HttpInfoLoader httpLoader = new HttpInfoLoader(listener);
                            infoLoader = httpLoader;
                            httpLoader.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                } else {
                    // With no item to look up, ClearTrackInfoRunnable is posted.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu items that match the stored shuffle and repeat modes
     * are checked, so changes made through the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu
                .findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the pending sound setting if the storage permission has been granted.
     *
     * @param requestCode Request code of the permission request; 1 for ringtone, 2 for notification, 3 for alarm
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types passed in checkPermissionAndApply. They map to
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4). An empty
        // grantResults applies nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared on every result, granted or not, including request codes
        // handled by the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's saved status decides what to redo: EXPANDED leads to
        // a fresh expansion and SAVED to a reload with a one-day max age; any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio553176_PlaylistManager.readStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores everything onCreate reads back: the pending lookup item, lastBadUri, the dialog
        // flag and field values, the dialog scroll only while it shows, the menu flags and
        // statusText.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the playback service with a START intent unless a bind is already live or
        // requested, and binds the cache service on every start; onStop undoes both. Each receiver
        // is registered only when its field is null, and onStop nulls the fields after
        // unregistering. updateControls then runs with whatever service reference remains.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.normerio.AlanWalkerBestSOng.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.AlanWalkerBestSOng.broadcast.STATE_CHANGED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.broadcast.POSITION_CHANGED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.broadcast.TRACK_CHANGED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.AlanWalkerBestSOng.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.normerio.AlanWalkerBestSOng.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding it, cancels
        // the cache task and releases both bindings and all three receivers, so no broadcast
        // reaches this activity while it is stopped. View references are dropped and the spinner
        // hidden.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio553176_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Unbinding also resets bindRequested so that the next onStart binds again.
        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int iconColor, int textColor) {
        // An iconColor of -1 leaves the controls' background alone. textColor goes to
        // applyToolbarColor, where -1 falls back to the theme.
        if (iconColor != -1) {
            toolbarColor = iconColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normerio.AlanWalkerBestSOng.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.normerio.AlanWalkerBestSOng.SetRingtoneService.ERROR".equals(action)) {
                }
            }

        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the activity's playlist,
     * is synced into the service and redrawn. A missing saved file leads to expansion, and an
     * expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode savedRepeatMode;
                Playlist.ShuffleMode savedShuffleMode;
                Playlist pl;
                boolean restore;
                // restore is computed before playlist is replaced, because isSamePlaylist has to
                // compare the service's list with the old activity playlist.
                restore = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the list is replaced and then written onto the loaded
                // list, so the stored preferences win over the modes saved with the file.
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                pl = Audio553176_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncServicePlaylist needs the service's old list to carry its index and
                    // state over, so it runs before the adapter and the icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back at once through the manager.
                    savePlaylist();
                    // restore was true when the service had no list or held an equivalent old one,
                    // so the loaded list becomes the service's list.
                    if (restore) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaying() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved file to load, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode savedRepeatMode;
                Playlist.ShuffleMode savedShuffleMode;
                Playlist pl;
                boolean restore;
                // Same flow as PLAYLIST_LOADED, except that the result is not saved here, because
                // the expand request already set SAVE_AFTER_EXPANDING, and the controls are not
                // refreshed. The spinner is hidden even when no playlist arrived.
                restore = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                pl = Audio553176_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restore) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a LoadStatus name, and only ERROR_EXPANDING ends the
                // spinner. valueOf throws for a name that is not a LoadStatus constant.
                String message = intent.
                        getStringExtra("com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.STATUS");
                if (message != null) {
                    LoadStatus error = LoadStatus.valueOf(message);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service plays. It returns a Boolean that tells onPostExecute whether to
     * redraw the rows. activity must be set before execute, as cacheConnection does.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio553176 activity;

        @Override
        protected final void onCancelled() {
            ;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task leaves the rows as they are, even if records changed.
            if (isCancelled()) {
                return;
            } else if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean changed = false;
            AudioItem currentItem;
            // Nothing is done unless both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                boolean isWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.
                            isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row is treated as the playing one.
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop can end a long pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameItem = item.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A record marked cached loses its cached flag unless its file is
                                // found. fileExists becomes true only when the network is
                                // connected, the record names a file and that file exists at
                                // getFilePath.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (isOnline && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService
                                                .getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        fileExists = f.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isOnline && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService
                                                .getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        fileExists = f.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // On Wi-Fi, a QUEUED item that is cacheable and not a live stream
                                // is downloaded now.
                                if (isWifi && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!isCurrent || !sameItem) {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; otherwise its status
                            // is left alone.
                            if (isCurrent && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and DOWNLOADED checks run, and
                    // playing marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (isOnline && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService
                                                .getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        fileExists = f.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isOnline && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService
                                                .getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        fileExists = f.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    /**
     * Applies service broadcasts to the player bar, but only while the service plays this
     * activity's list; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            } else if ("com.normerio.AlanWalkerBestSOng.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.STATE");
                intent.getIntExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button right away, resets the time and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the time-label blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar. A real title is blanked, while the no_track text is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, including states without a case
                // above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.normerio.AlanWalkerBestSOng.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra and is 0 when absent.
                    int position = intent.getIntExtra("com.normerio.AlanWalkerBestSOng.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.normerio.AlanWalkerBestSOng.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.
                        getStringExtra("com.normerio.AlanWalkerBestSOng.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A text that arrives while the service is stopped
                // blanks a real title, as the Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.normerio.AlanWalkerBestSOng.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.normerio.AlanWalkerBestSOng.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a null message changes nothing.
                String error = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
