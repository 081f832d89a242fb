// Stand-in for the ad service: the program ships no ad library, so no banner is ever shown.
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service's banner helper: it shows no ad.
 */
public final class AdHelper {

    /**
     * Shows no ad: hides the banner's layout when the screen has one. Safe to call again.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without an ad service.
     */
    public static void refresh() {
    }
}
