package com.normerio.AlanWalkerBestSOng;

/**
 * How tracks reach the player. The screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * Played from the network or the assets as it arrives.
     */
    STREAM
}
