/*
 * Supplies the app's display name, read as the manifest label through the package manager. The
 * index argument does not change the result, and getAppIndex always returns 0.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.Context;

/**
 * Names this app, for the share text when nothing is playing.
 */
public final class AppInfo {

    /**
     * Returns the index of this app's name. The program is one app, so it is 0.
     */
    public static int getAppIndex(Context context) {
        return 0;
    }

    /**
     * Returns the app's name: its label in the manifest.
     */
    public static String getAppName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
