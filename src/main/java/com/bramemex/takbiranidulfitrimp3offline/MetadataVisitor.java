package com.bramemex.takbiranidulfitrimp3offline;

/**
 * Takes a metadata task's result on the main thread.
 */
public interface MetadataVisitor {
    void visit(StreamMetadata metadata);
}
