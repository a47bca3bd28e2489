package com.bramemex.takbiranidulfitrimp3offline;

/**
 * A live stream's status as its Shoutcast server reports it. none() is the one instance that
 * stands for no status.
 */
public class StreamMetadata {

    private static final StreamMetadata NONE = new StreamMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    String streamTitle = "";

    public static StreamMetadata none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
