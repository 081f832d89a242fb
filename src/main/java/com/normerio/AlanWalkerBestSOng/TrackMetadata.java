/*
 * Carries lookup results from tasks to listeners. The counters start at 0, so a status never set
 * reads as offline.
 */
package com.normerio.AlanWalkerBestSOng;

/**
 * What a track-info lookup found: a live stream's SHOUTcast status (listeners, status, bitrate
 * and song title) or a file's tags (artist, album and year).
 */
public class TrackMetadata {
    /**
     * Shared by every caller of empty(). Its fields are public, so writing to it changes what all
     * of them see.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** The stream's bitrate in kbit/s. */
    public int bitrate;
    public String artist;
    public String album;
    public String year;
    /**
     * Starts as "", so getSongTitle gives no null for a result that sets no title.
     */
    String songTitle = "";

    /**
     * The one instance that stands for "no information". Callers compare it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing, or "".
     */
    public String getSongTitle() {
        return songTitle;
    }
}
