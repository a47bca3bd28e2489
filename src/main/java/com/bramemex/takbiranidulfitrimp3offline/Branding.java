package com.bramemex.takbiranidulfitrimp3offline;

import android.content.Context;

/**
 * The app's name and theme, as shared text and the screen's colours use them.
 */
final class Branding {

    private Branding() {
    }

    static String getBrandName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    static int getDefaultThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
