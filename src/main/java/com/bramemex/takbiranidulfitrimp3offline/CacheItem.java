package com.bramemex.takbiranidulfitrimp3offline;

/**
 * The audio cache's record of one remote item, under its URI: its state, whether its downloaded
 * file is kept (pinned), and that file.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean pinned;
    /** The file's name in the cache folder. */
    public String fileName = "";
    public String path = "";
    public int size;

    public static CacheItem empty() {
        return EMPTY;
    }
}
