/*
 * On the task's worker thread, hands the uri to a MediaMetadataRetriever, reads its tags through
 * the inherited readTags and always releases the retriever, giving empty metadata when reading
 * throws.
 */
package com.normerio.AlanWalkerBestSOng;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its http(s) uri.
 */
public class HttpInfoLoader extends TrackInfoTask<String> {

    public HttpInfoLoader(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is used; the empty map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not media the retriever can read.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
