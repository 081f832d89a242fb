/*
 * Builds a playlist row's context menu from two sources: the cache record for the row's uri
 * decides the download entries, and whether the bound AudioService is at this row of this playlist
 * decides pause, stop and rewind.
 */
package com.normerio.AlanWalkerBestSOng;

import android.view.ContextMenu;

/**
 * Adds a playlist row's download, cache and playback entries (context-menu groups 11 to 19) where
 * the screens' onContextItemSelected handlers act on them. The item id is the row position.
 */
final class CacheContextMenu {

    static void addItems(ContextMenu menu, int position, Playlist playlist, AudioService audioService,
                         AudioCacheService cacheService) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Without the cache service the shared empty record is used, so status is NONE, cached
        // false and seekPosition 0.
        CacheItem record = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        if (item.isCacheable()) {
            // Cancelling needs the bound service; without it the record is empty and reads NONE
            if (record.status == CacheItem.CacheItemStatus.QUEUED
                    || record.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (record.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // With no service, or with the service on another playlist or row, every flag below is
        // false.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // Example: a cacheable, uncached row that is not playing gets groups 11, 12 and 14; the
        // same row while playing gets 11, 12, 16, 17 and 18.
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (record.cached) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_download);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind also appears for a row that is not playing when its record holds a saved position
        // above zero.
        if (playing || paused || record.seekPosition > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }
}
