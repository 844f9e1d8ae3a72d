/*
 * Turns a content visibility value or a boolean flag into one of three modes and maps the mode to
 * the View visibility constants.
 */
package app.ui2;

import android.view.View;

/**
 * An element's visibility, from the "visibility" value ("VISIBLE", "INVISIBLE"/"hidden",
 * "COLLAPSED"/"gone", "true", "false") or from a flag (true visible, false invisible).
 */
public class Visibility {

    public enum Mode {
        VISIBLE, INVISIBLE, COLLAPSED
    }

    private final Mode mode;

    public Visibility(boolean visible) {
        // False gives INVISIBLE, which keeps the view's space, never COLLAPSED.
        mode = visible ? Mode.VISIBLE : Mode.INVISIBLE;
    }

    /**
     * Any other value, null included, is visible.
     */
    public Visibility(String value) {
        // Values are trimmed and compared case-insensitively: " Gone " gives COLLAPSED, while
        // "true" and "visible" fall through to VISIBLE.
        String v = value == null ? "" : value.trim();
        if (v.equalsIgnoreCase("collapsed") || v.equalsIgnoreCase("gone")) {
            mode = Mode.COLLAPSED;
        } else if (v.equalsIgnoreCase("invisible") || v.equalsIgnoreCase("hidden") || v.equalsIgnoreCase("false")) {
            mode = Mode.INVISIBLE;
        } else {
            mode = Mode.VISIBLE;
        }
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isCollapsed() {
        return mode == Mode.COLLAPSED;
    }

    public int toViewVisibility() {
        switch (mode) {
            case INVISIBLE:
                return View.INVISIBLE;
            case COLLAPSED:
                // COLLAPSED maps to GONE, so the view takes no layout space.
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    @Override
    public String toString() {
        // The mode name, e.g. "COLLAPSED", which the string constructor reads back to the same
        // mode.
        return mode.name();
    }
}
