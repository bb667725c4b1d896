/*
 * Two lookups on a Context's resources, read again on each call: a configuration-dependent flag
 * and the current display width in pixels.
 */
package com.braviren.AyatAlkursi;

import android.content.Context;

public class DisplayUtils {

    /**
     * The bool resource adaptive_columns, so that it can differ by configuration.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
