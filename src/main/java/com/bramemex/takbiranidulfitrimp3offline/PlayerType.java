package com.bramemex.takbiranidulfitrimp3offline;

/**
 * How tracks are played. Streaming is the only player this app has.
 */
public enum PlayerType {
    STREAM
}
