/*
 * Holds one track's cache record as public fields that callers such as the context menu read
 * directly; status and cached are separate, so status follows the latest download or playback
 * state while cached keeps the downloaded marker.
 */
package com.normerio.AlanWalkerBestSOng;

/**
 * One record of the audio cache: whether a remote track is downloaded, the name of its file in the
 * cache directory, its status and the position to resume it at.
 */
public class CacheItem {

    /**
     * Download and playback states of a record. The names are sent in STATUS_CHANGE broadcasts and
     * written to cache files.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded marker. */
    public boolean cached;
    /** The file's name inside the cache directory; null until a download is set up. */
    public String fileName;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    public int priority;
    public int seekPosition;
    /** When the record last changed (ms); the newer record wins a merge. */
    public long timestamp;

    /**
     * The shared "no record" item.
     */
    public static CacheItem empty() {
        // Every caller gets the same instance, so a change to its fields is seen by all of them.
        return EMPTY;
    }
}
