/*
 * Starts each screen under Robolectric as its launcher would and prints its toolbar title,
 * playlist rows, now-playing text and play/pause state to standard output. bindServices runs
 * before each method, so the screens' bindService calls reach fresh playback and cache services.
 * audio553176 also serves local files through TestServer and waits for the PLAYLIST_SAVED
 * broadcast before printing, so the rows are already loaded when they are read.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start commands: each method starts one screen as its launcher does, under
 * Robolectric, and prints what it shows. Not part of the test run (its name is no test's name).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart {

    @Before
    public void bindServices() {
        // This must run before the screen is built, because the screens bind their services as
        // they start and a binding registered later is not reached.
        TestHost.bindServices();
    }

    @Test
    public void audio553174() {
        print(Robolectric.buildActivity(Audio553174.class).setup().get());
    }

    @Test
    public void audio553176() throws Exception {
        // The screen's playlist row names a file on this machine, served here while it runs.
        try (TestServer server = new TestServer()) {
            // Recording starts before the activity is built, so a broadcast sent during setup is
            // not missed.
            List<Intent> saved = TestHost.record(
                    "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            Audio553176 screen = Robolectric.buildActivity(Audio553176.class).setup().get();
            // Each round hands the playlist manager its started intents and idles; after 1000
            // rounds without the broadcast, await fails with an AssertionError that lists what did
            // come.
            TestHost.await(saved, "PLAYLIST_SAVED", TestHost::runManager);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        // Runs pending main-thread work first, so views updated by posted messages show their
        // latest state.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A screen whose recycler has no adapter prints no rows instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + " [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "]");
        // Anything but VISIBLE on the play button counts as pause, so INVISIBLE and GONE both
        // print "pause".
        System.out.println("Controls: "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
