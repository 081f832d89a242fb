/*
 * Runs playback for one playlist at a time. Commands arrive as start intents (play, pause, stop,
 * previous, next). Playing goes through play and then startTrack, which builds a new MediaPlayer
 * and prepares it asynchronously; onPrepared, onCompletion and onError drive the rest. Every state
 * change goes through setState, which copies the state onto the current Playlist, broadcasts it
 * locally and moves the service into or out of the foreground. Start intents are held until the
 * AudioCacheService bind connects, and an autoplay for a list not yet built waits in
 * pendingPlaylistId until the static hooks post it to the main thread.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The playback service: plays the tracks of the playlist it holds with a MediaPlayer (an asset,
 * a cached file or a stream), moves on by repeat and shuffle mode, and reports its state to the
 * screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player states. The screens read them back with valueOf, so the names are fixed.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.normerio.AlanWalkerBestSOng.";
    /**
     * Foreground id of the playback notification; the cache services use 2 and 3.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The live service, for the playlist managers' static hooks.
     */
    private static AudioService instance;

    /**
     * Where the next started track begins, in ms.
     */
    public int startPosition;

    /**
     * Bound to the main looper, so playlist hooks called from worker threads run their play calls
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * prepared is true only between onPrepared and the next releasePlayer, and position, duration
     * and seek check it before touching the player. streaming marks a uri given straight to the
     * player as a network source.
     */
    private boolean prepared, streaming, autoResume;
    /**
     * Copied from the play intent and sent back in every state broadcast.
     */
    private int playerType;
    /**
     * An autoplay request waiting for its playlist to be loaded, or null.
     */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending list arrives.
     */
    private int pendingTrack;
    private AudioCacheService cacheService;
    /**
     * True from a successful bindService until the connection callback; while it is true, start
     * intents are held in startBeforeCache instead of being handled.
     */
    private boolean cacheBinding;
    /**
     * A start that came before the cache service connected; it runs once the cache is there.
     */
    private Intent startBeforeCache;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder yields the cache service. Any other binder leaves cacheService
            // null, and remote tracks are then streamed.
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
            cacheBinding = false;
            // Only the latest start that came during binding is kept, because each one overwrote
            // the previous. It is replayed now that cacheBinding is false, so it is not held
            // again.
            if (startBeforeCache != null) {
                onStartCommand(startBeforeCache, 0, 0);
                startBeforeCache = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the cache is no longer consulted and remote tracks stream;
            // cacheBinding stays false, so commands are handled at once.
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A downloaded copy of a remote track is played from the cache.
        cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // The static reference is cleared only if it still points to this instance, so a newer
        // instance that replaced it keeps its place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder carrying this service; clients unwrap it through
        // serviceRef, as the cache connection above does.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the commands.
        String action = intent != null ? intent.getAction() : null;
        if (cacheBinding) {
            // Whether a track was downloaded is known once the cache service has connected.
            startBeforeCache = intent;
        } else if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            // -1 is not a valid index, so play() falls back to the current track or the first one.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Any new play request cancels an autoplay that is still waiting.
            pendingPlaylistId = null;
            // With no playlist id, or the id of the list already held, play uses the current list.
            // For example, id "X" while list "X" is held goes straight to play(index).
            if (playlistId == null || playlistId.equals(playlist != null ? playlist.playlistId : null)) {
                play(index);
            } else {
                // An autoplay intent names its list. A list not built in this process is loaded
                // first, and onPlaylistLoaded plays the track once it arrives.
                Playlist p = Playlist.getPlaylistIndex().get(playlistId);
                if (p != null) {
                    setPlaylist(p);
                    play(index);
                } else {
                    pendingPlaylistId = playlistId;
                    pendingTrack = index;
                    PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                    try {
                        // Without a load intent the request just waits, and it is served only if a
                        // list with that id is later reported through onPlaylistLoaded.
                        if (load != null) {
                            load.send();
                        }
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the request, because nothing will report
                        // the list.
                        pendingPlaylistId = null;
                    }
                }
            }
        } else if (getPauseAction().equals(action)) {
            // In Stopped or Paused, a pause does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                // The track stays paused once prepared.
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Stop also drops a waiting autoplay, so a list that arrives later does not start
            // playing.
            pendingPlaylistId = null;
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A track starts only when the list reports that it moved; its new current index is
            // the track that is loaded.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a list. A waiting
     * autoplay request for that list plays now.
     */
    public static void onPlaylistLoaded(Playlist p) {
        if (p != null) {
            // Waiting requests are matched against the list's own id.
            onPlaylistReady(p.playlistId, p);
        }
    }

    /**
     * Called by a playlist manager on its worker thread with a list it has just expanded. A
     * waiting autoplay request for that list plays now.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        // An expanded list is handled exactly like a loaded one.
        onPlaylistLoaded(expandedPlaylist);
    }

    private static void onPlaylistReady(final String playlistId, final Playlist p) {
        final AudioService service = instance;
        // A list without an id answers no request.
        if (service == null || p == null || playlistId == null) {
            return;
        }
        // The check and the play run on the main thread, where onStartCommand also runs, so
        // pendingPlaylistId is read and changed on that one thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A list with another id, or one that arrives after the request was cancelled or
                // served, is ignored.
                if (playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(p);
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the screens play from. Its playerState follows the service from now on.
     */
    public void setPlaylist(Playlist p) {
        // The list being replaced is marked Stopped, because the service no longer plays from it.
        if (playlist != null && playlist != p) {
            playlist.playerState = State.Stopped;
        }
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /**
     * With true, a started track begins at the position its cache record keeps instead of at
     * startPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * @return the position in ms, or -1 when no track is loaded
     */
    public int getCurrentPosition() {
        // Also -1 while preparing, since prepared turns true only in onPrepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length in ms, or -1 when unknown
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return true while the track comes from the network rather than an asset or cached file
     */
    public boolean isStreaming() {
        // False once the player is released, even though the flag keeps its last value.
        return player != null && streaming;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    /**
     * @return the current track's title (its uri when untitled), or the "no track" text
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri: title "" with uri "a.mp3" gives "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    /**
     * @return the track being played or paused, or null
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        // Before preparation the seek is ignored and nothing is broadcast. Once prepared, the
        // broadcast carries the requested position, not the one the player settles on.
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        // Without a list the mode is not stored, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Plays the track at the list position; an invalid one means the current track, or the first.
     * The paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Index -1 with current index 3 plays track 3; with no valid current index it plays
            // track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs a prepared player and the same uri at that position; otherwise the track
        // is loaded again, from startPosition or its saved seek.
        if (state == State.Paused && prepared && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            startTrack(index);
        }
    }

    /**
     * Loads the track at the list position and starts it once prepared: an asset under the
     * playlist's folder, the cache's copy of a downloaded file, or else the uri itself as a stream.
     */
    private void startTrack(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time and prepared
        // starts false.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and the track change are broadcast before the source is opened, so screens
        // update even when opening fails right after.
        setState(State.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        try {
            String uri = currentItem.uri;
            // The cache is asked only while connected. Without it the path is "", and a non-asset
            // uri streams.
            String cachedPath = cacheService != null && cacheService.isDownloaded(uri)
                    ? cacheService.getFilePath(uri) : "";
            streaming = false;
            // Assets are checked first, so an ASSET item never plays from the cache, even when a
            // record exists for its uri.
            if (currentItem.isAsset()) {
                String folder = playlist.folderPath;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cachedPath.length() > 0) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(uri);
            }
            // prepareAsync returns at once; the outcome arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening stops playback and broadcasts the error, the same as a
            // player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // With autoResume and a connected cache, the record's saved seek position replaces
        // startPosition. A saved 42000 starts 42 s in, while 0 starts at the beginning, since no
        // seek is made.
        int start = autoResume && cacheService != null
                ? cacheService.getCacheItem(currentItem.uri).seekPosition : startPosition;
        if (start > 0) {
            mp.seekTo(start);
        }
        // The seek is done even when a pause came during preparation, so a later resume starts
        // from there.
        if (state == State.Paused) {
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the list moves on by its repeat and shuffle modes; past the last track with
     * repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next is told that the track ended, so the list's repeat mode decides what follows; false
        // ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reports a track that cannot be played and stops.
     */
    private void fail() {
        // The title is read before stop(), because stop() clears currentItem and the text would
        // turn into the no-track text.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing, title)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Stopped is set after the player is released, so its broadcast and stopForeground(true)
        // come with no player left.
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    /**
     * Sets the state on the service and its list, broadcasts it, and keeps the service in the
     * foreground with a notification while a track plays.
     */
    private void setState(State s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", s.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        if (s == State.Playing) {
            // Every change to Playing posts the notification again, which also refreshes its title
            // after a track change.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification shown; Stopped removes it.
            stopForeground(s == State.Stopped);
        }
    }

    /**
     * The notification opens the screen whose class name is the playlist id.
     */
    private Notification buildNotification() {
        // Notification channels exist only from Android O on, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText());
        if (playlist != null && playlist.playlistId != null) {
            // setClassName with this context looks the id up as an activity class of this app, and
            // the tap opens it with fromNotification set.
            Intent open = new Intent().setClassName(this, playlist.playlistId)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
