/*
 * Reads grid values from resources on each call, so they follow the current configuration; nothing
 * is cached.
 */
package com.zenleren.hamza_namira_song_2020;

import android.content.Context;

/**
 * The grid's settings, read from the app's resources (res/values/settings.xml).
 */
final class LayoutSettings {
    private LayoutSettings() {
    }

    static boolean isColumnFittingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_fitting_enabled);
    }

    /**
     * The width in pixels that a cell of the first span count would take; ColumnGridLayoutManager
     * divides it by that count to get the column width it aims at.
     */
    static int getCellWidth(Context context) {
        // getDimensionPixelSize converts the dimension to a whole number of pixels for the
        // screen's density.
        return context.getResources().getDimensionPixelSize(R.dimen.cell_width);
    }
}
