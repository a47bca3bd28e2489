package com.bramemex.takbiranidulfitrimp3offline;

import android.os.AsyncTask;

/**
 * Gets a track's metadata off the main thread and hands it to the visitor on the main thread,
 * unless the task was cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    private final MetadataVisitor visitor;

    protected MetadataTask(MetadataVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        visitor.visit(metadata);
    }
}
