package com.bramemex.takbiranidulfitrimp3offline;

/**
 * Track info of a file on the device or a remote file. A file has no stream status, so the
 * result is StreamMetadata.none().
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataVisitor visitor) {
        super(visitor);
    }

    @Override
    protected StreamMetadata doInBackground(String... paths) {
        return StreamMetadata.none();
    }
}
