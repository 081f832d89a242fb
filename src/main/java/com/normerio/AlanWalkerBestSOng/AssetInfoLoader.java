/*
 * Runs on the TrackInfoTask background thread. It points a MediaMetadataRetriever at the asset's
 * slice of the packaged file (start offset and length) and reads the tags through the inherited
 * readTags. An unreadable file gives TrackMetadata.empty(), and the finally block releases the
 * retriever and closes the descriptor on every path.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's tags through its AssetFileDescriptor, which this loader closes.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoLoader(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file is not media the retriever can read.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
