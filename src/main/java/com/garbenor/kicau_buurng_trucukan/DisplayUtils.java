/*
 * Converts the screen width from pixels to density-independent pixels. A positive result is taken
 * as the sign that columns can be adapted.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures that ColumnGridLayoutManager adapts its columns to.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The screen width in density-independent pixels, or 0 when it is not known.
     */
    static int getDensityIndependentWidth(final Context aContext) {

        final DisplayMetrics metrics = aContext.getResources().getDisplayMetrics();

        // Guarding density avoids a division by zero; e.g. 1080 pixels at density 2.625 gives 411
        // dp, the cast dropping the fraction.
        return metrics.density > 0 ? (int) (metrics.widthPixels / metrics.density) : 0;
    }

    static boolean canAdaptColumns(final Context aContext) {

        return getDensityIndependentWidth(aContext) > 0;
    }
}
