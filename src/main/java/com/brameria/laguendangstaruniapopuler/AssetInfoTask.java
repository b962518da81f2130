package com.brameria.laguendangstaruniapopuler;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file through its asset descriptor, which it closes. A Listener
 * gets a TrackInfo whose song title is the title tag, or TrackInfo.empty() when there is none; an
 * ItemInfoCallback gets all the tags as TrackDetails. Both get null when the file cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final ItemInfoCallback callback;

    private TrackDetails details;

    public AssetInfoTask(Listener listener) {
        super(listener);
        callback = null;
    }

    public AssetInfoTask(ItemInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            details = new TrackDetails(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws when it cannot read the file
            return null;
        }
        finally {
            try {
                retriever.release();
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return details.title.length() > 0 ? new TrackInfo(0, 0, 0, 0, 0, 0, details.title) : TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback == null) {
            super.onPostExecute(info);
        }
        else {
            callback.onItemInfo(details);
        }
    }
}
