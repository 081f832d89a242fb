/*
 * Subclasses fill in doInBackground with a track lookup and may use readTags and release around a
 * MediaMetadataRetriever. This base only delivers the result to the listener given at
 * construction.
 */
package com.normerio.AlanWalkerBestSOng;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup run in the background. Its result reaches the listener on the main thread;
 * a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /**
     * Receives the result of a lookup, {@link TrackMetadata#empty()} when it found nothing.
     */
    public interface Listener {
        void onTrackInfoLoaded(TrackMetadata info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A null listener is allowed and simply drops the result.
        if (listener != null) {
            listener.onTrackInfoLoaded(result);
        }
    }

    /**
     * Reads the artist, album and year tags of the retriever's data source.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata info = new TrackMetadata();
        // extractMetadata gives null for a tag the source lacks, so each of these fields can be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Releases the retriever; on API 29 and later release() may throw.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The error is only printed, so a caller can release in a finally block without
            // handling it.
            e.printStackTrace();
        }
    }
}
