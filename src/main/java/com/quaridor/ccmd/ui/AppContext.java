/*
 * Reads the primary theme color on each call rather than storing it; the private constructor keeps
 * the class from being instantiated.
 */
package com.quaridor.ccmd.ui;

import app.ui2.ThemeColors;

/**
 * The app-wide accent used for text decorations such as underlines.
 */
public final class AppContext {

    private AppContext() {
    }

    public static int get() {
        return ThemeColors.getPrimaryColor();
    }
}
