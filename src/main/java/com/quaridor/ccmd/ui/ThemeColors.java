package com.quaridor.ccmd.ui;

import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the running activity's theme.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The theme's colorPrimary; black while no activity is running.
     */
    public static int getPrimaryColor() {
        CcmdActivity activity = CcmdActivity.instance;
        TypedValue typedValue = new TypedValue();
        if (activity != null && activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true)) {
            return typedValue.data;
        }
        return Color.BLACK;
    }
}
