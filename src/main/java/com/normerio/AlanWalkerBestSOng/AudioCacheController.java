/*
 * Declares the operations a client can drive on the cache. They cover starting downloads of a uri,
 * deleting its cached copy, selecting and merging cache files, and reading or changing one
 * record's fields (status, progress, priority, downloaded flag, seek position). StatusListener
 * lets a client follow every change to a record.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.PendingIntent;

/**
 * The audio cache as its clients drive it: downloads of remote tracks, the selected cache file and
 * the records kept per uri (the cache key).
 */
public interface AudioCacheController {

    /**
     * Told of every status change of a cache record.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void selectFile(String filename);

    void loadAndMerge(String filename);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getItemName(String key);

    void setItemProgress(String key, int progress, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean downloaded);

    void setItemPriority(String key, int priority);

    void setSeekPosition(String key, int position);
}
