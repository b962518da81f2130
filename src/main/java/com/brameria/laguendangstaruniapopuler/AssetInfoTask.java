/*
 * Adapts FileTagsTask to audio bundled in the app's assets: the generic task calls setDataSource
 * with an AssetFileDescriptor, which is pointed at the retriever and then closed.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file through its asset descriptor, which it closes.
 */
public class AssetInfoTask extends FileTagsTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    public AssetInfoTask(ItemInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        // Whether or not setDataSource throws, the finally block closes the descriptor before
        // returning or rethrowing.
        try {
            // An asset can sit inside a larger file, so the start offset and length mark out just
            // its bytes for the retriever.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        finally {
            // The retriever needs the descriptor only while setDataSource runs.
            try {
                descriptor.close();
            }
            catch (IOException e) {
                // A failed close is only printed, so the retriever setup stands and no exception
                // reaches the task.
                e.printStackTrace();
            }
        }
    }
}
