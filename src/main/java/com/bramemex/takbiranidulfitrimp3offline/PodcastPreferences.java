package com.bramemex.takbiranidulfitrimp3offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
