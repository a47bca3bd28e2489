package com.bramemex.takbiranidulfitrimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points to, or 0. */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A colour attribute of the theme, or 0 when the theme has none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** A style's text colour and background colour (its colorPrimary). */
    static int[] getThemeStyle(Context context, int styleId) {
        TypedArray a = context.obtainStyledAttributes(styleId,
                new int[]{android.R.attr.textColorPrimary, R.attr.colorPrimary});
        int[] colors = {a.getColor(0, 0xFFFFFFFF), a.getColor(1, 0xFF000000)};
        a.recycle();
        return colors;
    }

    /** The colour that reads on the style's background. */
    static int pickForeground(int[] style) {
        return style[0] | 0xFF000000;
    }

    /** The colour half-way between the given one and the style's background. */
    static int blendColor(int[] style, int color) {
        int background = style[1];
        int blended = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int mixed = (((color >> shift) & 0xFF) + ((background >> shift) & 0xFF)) / 2;
            blended |= mixed << shift;
        }
        return blended;
    }
}
