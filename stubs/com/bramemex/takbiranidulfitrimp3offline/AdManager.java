// Stand-in for the ad network, which is not rebuilt here: it shows no ads.
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad banner calls of the screen. This stand-in loads nothing, so the banner area stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    static void resume() {
    }
}
