package com.bramemex.takbiranidulfitrimp3offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a file bundled in the assets. A file has no stream status, so the result is
 * StreamMetadata.none(); the task closes the descriptor it was given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataVisitor visitor) {
        super(visitor);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            descriptors[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StreamMetadata.none();
    }
}
