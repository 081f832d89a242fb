/*
 * Looks up the player type in the shared preferences file named after AudioActivity, falling back
 * to STREAM.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.Context;

/**
 * Reads the player preferences that the screens share.
 */
public final class PodcastPreferences {

    /**
     * @return the player type stored under "PLAYER_TYPE", STREAM when none is
     */
    public static PlayerType getPlayerType(Context ctx) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(ctx.getSharedPreferences("com.normerio.AlanWalkerBestSOng.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
