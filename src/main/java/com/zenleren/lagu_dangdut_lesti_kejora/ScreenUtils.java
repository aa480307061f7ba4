/*
 * Both helpers read the given context's resources, so their answers follow the current
 * configuration; the column width comes back in pixels for the device's density.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Context;

/**
 * Screen facts for laying out the track grid.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getMaxGridColumnWidthPx(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.max_grid_column_width);
    }
}
