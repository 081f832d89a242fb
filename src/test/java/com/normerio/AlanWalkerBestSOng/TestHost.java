package com.normerio.AlanWalkerBestSOng;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system's service binding: the screens' bindService calls reach the services
 * given here.
 */
final class TestHost {

    /** Binding the service's class (AudioService with its START action) now reaches this instance. */
    static <T extends Service> T bind(T service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = service instanceof AudioService
                ? new Intent("com.normerio.AlanWalkerBestSOng.audio.action.START", null, app, AudioService.class)
                : new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(null));
        return service;
    }

    /** New playback and cache services, which the screens bind when they start. */
    static void bindServices() {
        bind(Robolectric.buildService(AudioService.class).create().get());
        bind(Robolectric.buildService(AudioCacheService.class).create().get());
    }
}
