package com.jaltalor.utils;

import android.content.res.Resources;

public final class DimensionUtils {

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel. Uses the
     * system display metrics, so it works before any Activity exists.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
