/*
 * Fakes service binding for the screens and gathers the waits and setup steps the tests share.
 * bind registers a service instance's binder with the shadow application, so a later bindService
 * for the matching intent gets that binder. record and await work as a pair to catch local
 * broadcasts that arrive while rounds run the main looper. runStarted and runManager deliver the
 * intents a screen started to its playlist manager service. open chains saving a list, starting
 * the screen and those rounds until the rows show, and entry builds a context menu through the
 * screen's own listener.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system's service binding: the screens' bindService calls reach the services
 * given here. Also the helpers the tests share: broadcasts, the playlist manager, menu entries.
 */
final class TestHost {

    /** Binding the service's class (AudioService with its START action) now reaches this instance. */
    static <T extends Service> T bind(T service) {
        Application app = RuntimeEnvironment.getApplication();
        // AudioService is bound with an intent carrying its START action, so the registered intent
        // must carry that action too in order to match; other services match by class alone.
        Intent intent = service instanceof AudioService
                ? new Intent("com.normerio.AlanWalkerBestSOng.audio.action.START", null, app, AudioService.class)
                : new Intent(app, service.getClass());
        // onBind(null) is called once, here, so every later bind for this intent is handed this
        // same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(null));
        return service;
    }

    /** New playback and cache services, which the screens bind when they start. */
    static void bindServices() {
        bind(Robolectric.buildService(AudioService.class).create().get());
        bind(Robolectric.buildService(AudioCacheService.class).create().get());
    }

    /**
     * A new broadcast manager: LocalBroadcastManager is a singleton that outlives each test, with
     * the receivers of the screens and services that earlier tests left running.
     */
    static void newBroadcastManager() {
        // With the private static field cleared, the next getInstance builds a new manager, and
        // the old manager's receivers no longer hear anything sent through it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The local broadcasts of these actions from now on, in the order they come. */
    static List<Intent> record(String... actions) {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only when all its categories are in the filter, so this also lets
        // through broadcasts that carry the default category; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers asynchronous broadcasts from a main-looper
                // handler, so this list grows only while something runs the looper, such as a
                // round of await.
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /** One round of a wait: runs what is due and gives the other threads time. */
    interface Round {
        void run() throws Exception;
    }

    /** Runs rounds until the next recorded broadcast with this name comes, up to 1000, and takes it. */
    static Intent await(List<Intent> broadcasts, String name, Round round) throws Exception {
        // The check comes after each round, so at least one round always runs, even when a
        // matching broadcast is already recorded. With idle's 10 ms sleep, 1000 rounds last at
        // least about 10 seconds.
        for (int i = 0; i < 1000; i++) {
            round.run();
            for (Intent broadcast : broadcasts) {
                // Matches on the last dotted part of the action, so "PLAYLIST_SAVED" matches any
                // action ending in ".PLAYLIST_SAVED". The first match in arrival order is removed,
                // so the next await waits for a later broadcast.
                if (broadcast.getAction().endsWith("." + name)) {
                    broadcasts.remove(broadcast);
                    return broadcast;
                }
            }
        }
        throw new AssertionError("No " + name + " broadcast; got " + broadcasts);
    }

    /** Runs the main looper and waits 10 ms. */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets worker threads make progress between runs of the looper.
        Thread.sleep(10);
    }

    /** Hands the expandable screen's playlist manager the intents started for it, runs the main looper and waits 10 ms. */
    static void runManager() throws InterruptedException {
        runStarted(Audio553176_PlaylistManager.class);
        idle();
    }

    /** Runs the started intents of this service class, each on a new instance, and counts them. */
    static int runStarted(Class<? extends Service> type) {
        int count = 0;
        Intent intent;
        // getNextStartedService consumes each intent it returns, so intents for other service
        // classes are dropped here and are not kept for later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // Each intent gets a fresh instance, created and then started with start ids 1, 2
                // and so on.
                Robolectric.buildService(type, intent).create().startCommand(0, ++count);
            }
        }
        return count;
    }

    /** Saves the list as the expandable screen's and opens the screen, which loads it, until its rows are there. */
    static ActivityController<Audio553176> open(Playlist list) throws Exception {
        // The list is saved before the activity is built, so it is already there when the screen
        // starts and loads it.
        new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "Audio553176_playlist.json");
        ActivityController<Audio553176> controller = Robolectric.buildActivity(Audio553176.class).setup();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Stops once the adapter holds at least list.size() rows or after 500 rounds. A timeout
        // raises no error, so callers then see fewer rows.
        for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < list.size()); i++) {
            runManager();
        }
        return controller;
    }

    /** The screen's own context-menu entry of this group for the row, or null if it offers none. */
    static MenuItem entry(Activity screen, int row, int group) {
        // A real ContextMenuBuilder lets the screen's listener add entries as it would for a long
        // press; the first entry with the group id is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnItemContextMenuListener) screen).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
