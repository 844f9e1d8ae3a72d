/*
 * Resolves one colour: the "primaryColor" project setting when present and non-null, else the
 * theme's colorPrimary attribute from the app context, else black.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import app.action.ViewHelper;
import app.action2.DataLoader2;
import app.action2.JsonData;

/**
 * The app's primary colour: the project setting "primaryColor" when there is one, else the
 * theme's colorPrimary.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getPrimaryColor() {
        JsonData settings = ViewHelper.getSettings(null);
        if (settings != null && settings.hasKey("primaryColor")) {
            // A setting that is present but gives no value falls through to the theme.
            Integer color = settings.getOptionalValue("primaryColor", "Black").getValue();
            if (color != null) {
                return color;
            }
        }
        Context context = DataLoader2.getAppContext();
        TypedValue value = new TypedValue();
        // With reference resolution on, data holds the colour value; without an app context, or
        // when the theme lacks the attribute, the result is black.
        if (context != null && context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return Color.BLACK;
    }
}
