/*
 * Drives the playback screens and AudioService together under Robolectric. Each test builds an
 * AudioCacheService and an AudioService, then either opens a screen or calls onStartCommand
 * directly, and checks service state, view text and the recorded broadcasts. Screen taps do not
 * reach the service on their own: their startService intents wait on the shadow application until
 * deliver() hands the AudioService ones to onStartCommand. Time moves only through idle(), which
 * runs the main looper's due tasks, so a 2 s track ends only after idle(2000). Every opened screen
 * goes into a shared list so tearDown can take the screens down before the services.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: the screens' transport, shuffle/repeat and menu jobs against AudioService, and the
 * service's own rules. ShadowMediaPlayer plays every track as 2 s long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix joined to the broadcast actions and intent extras these tests name. A wrong suffix
     * does not fail loudly: a recorded action never matches, and getStringExtra returns null.
     */
    private static final String P = "com.normerio.AlanWalkerBestSOng.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order with intents of the four actions recorded in setUp. Tests either
     * filter it by action suffix or read its last element.
     */
    private List<Intent> broadcasts;
    /**
     * Every controller from open() or TestHost.open is added here so tearDown can destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The controllers are kept so tearDown can destroy the services. The service and cache fields
     * hold the instances the tests call directly.
     */
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Every data source reports a 2000 ms duration and no preparation delay. So idle(0)
        // finishes preparing, a track ends after idle(2000), and the total time shows "0:02".
        // pauseWhilePreparingKeepsTheTrackPaused replaces this with a 500 ms delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The cache service is created and bound ahead of AudioService, and the tests then use
        // both instances directly.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        TestHost.bind(cache);
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        TestHost.bind(service);
        // Records state, now-playing text, track and error broadcasts.
        // stateChangesAreBroadcastAndKeptOnTheList filters these by their STATE_CHANGED suffix,
        // and the data-source test takes the last one as the error.
        broadcasts = TestHost.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
    }

    /** Stops the screens and services, so that their receivers leave the shared broadcast manager. */
    @After
    public void tearDown() {
        // Walks each screen through pause, stop and destroy, in lifecycle order, before the
        // services go away.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        serviceController.destroy();
        cacheController.destroy();
        // Runs whatever the destroy calls posted to the main looper, so nothing is left pending
        // for the next test.
        idle(0);
    }

    @Test
    public void rowTapPlaysAndControlsFollowTheService() {
        Audio553174 a = open(Audio553174.class);
        // Before any tap, the title view shows the placeholder "No track".
        assertEquals("No track", text(a, R.id.track_title));
        // Row 1 is the second track, "Evening". The tap only queues a start intent, so deliver()
        // is needed before the service plays.
        row(a, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Evening", text(a, R.id.track_title));
        // The 2000 ms duration from setUp is formatted as minutes and seconds, giving "0:02".
        assertEquals("0:02", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // One second of looper time moves playback to 1000 ms, which the current-time view shows
        // as "0:01".
        idle(1000);
        assertEquals("0:01", text(a, R.id.time_current));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Simulates a user drag to 1500 ms, with fromUser true, which seeks the service. Dividing
        // by 100 compares tenths of a second: 1500 / 100 = 15.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle(0);
        assertEquals(15, service.getCurrentPosition() / 100);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        Audio553174 a = open(Audio553174.class);
        row(a, 0).performClick();
        deliver();
        idle(1000);
        // Pausing after 1000 ms of play keeps the position, which is read next so it can be
        // compared after resuming.
        a.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        View time = a.findViewById(R.id.time_current);
        // While paused, the current-time view blinks: it is hidden 500 ms after the pause and
        // shown again at 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        a.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        // Resuming starts from the paused position, to within the same tenth of a second.
        assertEquals(position / 100, service.getCurrentPosition() / 100);
        // Once playback resumes the blinking stops, so the view is still visible 500 ms later.
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void prevAndNextGoToTheServiceOrMoveTheListSelection() {
        Audio553174 a = open(Audio553174.class);
        row(a, 1).performClick();
        deliver();
        // Next from "Evening" at index 1 goes to "Night", and prev returns to "Evening".
        a.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Night", service.getCurrentItem().title);
        a.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Evening", service.getCurrentItem().title);
        // While the service holds another list, next only moves this list's selection.
        Playlist mine = service.getPlaylist();
        Playlist other = list("other", "morning.wav");
        service.setPlaylist(other);
        a.findViewById(R.id.next).performClick();
        deliver();
        // With the service holding "other", next only moves this list's index from 1 to 2, and the
        // service keeps "other".
        assertEquals(2, mine.getCurrentIndex());
        assertSame(other, service.getPlaylist());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastReachTheServiceAndCheckTheSubmenus() {
        Audio553174 a = open(Audio553174.class);
        row(a, 0).performClick();
        deliver();
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // One tap on the repeat indicator lands on ONE_TRACK. It shows that mode's toast, tells
        // the service and swaps the icon to the repeat-one drawable.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The toolbar menu offers the same modes as submenu items.
        Menu menu = menu(a);
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // onPrepareOptionsMenu sets the check marks from the current modes, so it must run before
        // isChecked is read. Shuffle stays checked from the indicator tap.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The repeat mode is also stored by enum name under REPEAT_MODE in the "AudioActivity"
        // preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsShareGoToCurrentStopAndRowShare() {
        Audio553174 a = open(Audio553174.class);
        row(a, 1).performClick();
        deliver();
        Menu menu = menu(a);
        // Share builds an ACTION_SEND chooser intent whose text names the current track.
        a.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Evening", send.getStringExtra(Intent.EXTRA_TEXT));
        // Stop leaves the player stopped and clears the title to an empty string, not the "No
        // track" placeholder.
        a.onOptionsItemSelected(menu.findItem(R.id.stop));
        deliver();
        assertTrue(service.isStopped());
        assertEquals("", text(a, R.id.track_title));
        // With nothing playing, going to the current track shows a toast instead of moving the
        // list.
        a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // A context item with group id 4 and item id 2 shares the row at position 2, "Night", even
        // though playback is stopped.
        a.onContextItemSelected(new RoboMenu(a).add(4, 2, 0, "share"));
        assertEquals("Listening to Night", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherScreenPlaysItsLoadedList() throws Exception {
        // Tracks are built without titles, so the title view shows each file name.
        Playlist saved = list(Audio553176.class.getName(), "morning.wav", "evening.wav");
        // The screen is opened with this saved list rather than through open(), and is still added
        // to screens for tearDown.
        ActivityController<Audio553176> controller = TestHost.open(saved);
        screens.add(controller);
        Audio553176 b = controller.get();
        row(b, 0).performClick();
        deliver();
        assertEquals("morning.wav", text(b, R.id.track_title));
        // Next moves to the second file, and the pause button stays visible because playback
        // continues.
        b.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("evening.wav", text(b, R.id.track_title));
        assertEquals(View.VISIBLE, b.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        // The list is used without a screen, so only the service's rules decide what happens when
        // a track ends.
        Playlist p = list(null, "morning.wav", "evening.wav", "night.wav");
        // Starting at index 1, the end of the track moves to index 2.
        play(p, 1);
        idle(2000);
        assertEquals(2, p.getCurrentIndex());
        // A repeat mode changed during playback applies at the next track end: ONE_TRACK replays
        // index 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(2000);
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps from the last index, 2, back to 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(2000);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With repeat OFF, the end of the last track stops the player instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(p, 2);
        idle(2000);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndFollowsTheShuffledOrder() {
        Playlist p = list(null, "morning.wav", "evening.wav", "night.wav");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles until the order differs from the plain file order, so the test cannot pass
        // just by stepping through the plain order.
        do {
            p.shuffle();
        } while (p.hasSameOrder(list(null, "morning.wav", "evening.wav", "night.wav")));
        // Track 0 leads the shuffled order, so the order is 0, 2, 1.
        play(p, 0);
        idle(2000);
        assertEquals(2, p.getCurrentIndex());
        idle(2000);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void stateChangesAreBroadcastAndKeptOnTheList() {
        Playlist p = list(null, "morning.wav");
        play(p, 0);
        assertEquals(AudioService.State.Playing, p.playerState);
        // Pause and stop are sent straight to onStartCommand, the way a notification or remote
        // control would send them.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        idle(0);
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
                // Every state broadcast carries PLAYER_TYPE 0 for these local tracks; -1 would
                // mean the extra was missing.
                assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
            }
        }
        // Preparing comes before Playing because play first prepares the media player.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
        assertEquals(AudioService.State.Stopped, p.playerState);
        // After stop, the duration reads -1 rather than the last track's 2000.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() {
        // A 500 ms preparation delay means the pause sent below arrives while the track is still
        // preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 500));
        service.setPlaylist(list(null, "morning.wav"));
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        // Preparation finishes during this second, but the player stays paused instead of
        // starting.
        idle(1000);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        idle(0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingDataSourceIsReportedAndARemoteTrackStreams() {
        String bad = TestServer.BASE_URL + "/missing.wav";
        // Makes setting this URL as a data source throw an IOException, so preparing "Missing"
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("gone"));
        // addTracks takes the uris, titles, descriptions and track types in that order. Both
        // tracks are typed "remote".
        Playlist p = new Playlist.PlaylistBuilder((String) null, null).addTracks(
                new String[]{bad, TestServer.BASE_URL + "/remote.wav"}, new String[]{"Missing", "Remote"},
                null, new String[]{"remote", "remote"}).build();
        play(p, 0);
        // The failure leaves the player stopped. The last broadcast is the error, and its message
        // uses the track title.
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Cannot play Missing", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        play(p, 1);
        assertTrue(service.isPlaying());
        // The second remote track plays by streaming because no cached copy exists.
        assertTrue(service.isStreaming());
    }

    @Test
    public void downloadedRemoteTrackPlaysFromTheCache() {
        String uri = TestServer.BASE_URL + "/cached.wav";
        // The cache map marks the URL as downloaded and points it at a file in the cache
        // directory.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded(uri, true);
        map.setFilePath(uri, cache.getCacheDirectory() + "/cached.wav");
        // The map is stored under its file name and then selected on the cache service. idle(0)
        // lets that selection settle before play.
        AudioCacheService.putCacheMap("playback_test.dat", map);
        cache.selectFile("playback_test.dat");
        idle(0);
        play(new Playlist.PlaylistBuilder((String) null, null).addTracks(new String[]{uri}, null, null,
                new String[]{"remote"}).build(), 0);
        assertTrue(service.isPlaying());
        // Playback comes from the cached file, so the service does not report streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void autoplayLoadsAnUnknownListAndPlaysOnceItArrives() {
        Playlist p = list(null, "morning.wav", "evening.wav", "night.wav");
        p.playlistId = "autoplay";
        // The service is expected to start this PendingIntent when the requested list id is not
        // its current list.
        PendingIntent load = PendingIntent.getService(app, 0, new Intent("load", null, app, Audio553174_PlaylistManager.class), 0);
        // Asks for track 2 of a list id the service does not hold, together with the intent that
        // loads it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", "autoplay")
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the load intent, so the play request is waiting instead of
        // playing.
        assertEquals("load", started.get(started.size() - 1).getAction());
        // Delivering the loaded list lets the waiting request go ahead: index 2 is night.wav.
        AudioService.onPlaylistLoaded(p);
        idle(0);
        assertSame(p, service.getPlaylist());
        assertEquals("night.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /**
     * Builds a list that uses the id as both id and name, with no titles, descriptions or track
     * types.
     */
    private Playlist list(String id, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        return builder.addTracks(files, null, null, null).build();
    }

    /**
     * Sets the list and then plays the given index. Because setUp gives no preparation delay,
     * idle(0) leaves the track playing.
     */
    private void play(Playlist p, int index) {
        service.setPlaylist(p);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    /**
     * setup() takes the screen through create, start and resume. idle(0) then runs the work those
     * steps posted.
     */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        T activity = controller.get();
        idle(0);
        return activity;
    }

    private static View row(Activity a, int position) {
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.recycler);
        // A RecyclerView makes no view holders until it is measured and laid out. The 480 x 800
        // size fits the rows these tests tap, and a row off screen would make
        // findViewHolderForAdapterPosition return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Runs the intents the screens started on the service, as startService would. */
    private void deliver() {
        Intent intent;
        // Drains every queued start intent but runs only those aimed at AudioService. Intents for
        // other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Lets the broadcasts and view updates caused by those commands run before the test checks
        // anything.
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the main looper clock forward by millis and runs every task due by then. With 0 it
        // runs only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
