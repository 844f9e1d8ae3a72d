/*
 * Parses a length string into a number and a unit and turns it into pixels. The unit is read from
 * the suffix, and the number before it must parse as a float. toPixels applies percentages and
 * ratios to the caller's reference length and the display density to dp, sp and m values, taken
 * from a static density shared by all instances.
 */
package app.ui2;

import android.util.DisplayMetrics;

/**
 * A length from the content JSON: "25%" (of a reference length), "0.5w" / "0.5h" (ratio of the
 * parent's width / height), "10m" or "10dp" (density-independent), "10px" or a bare number
 * (pixels).
 */
public class PercentValue {

    public enum UnitType {
        PERCENTAGE, HORIZONTAL_RATIO, VERTICAL_RATIO, DENSITY, PIXELS
    }

    /**
     * One density for all values; it stays 1 until setDisplayMetrics is given one.
     */
    private static float density = 1f;

    private float value;
    private UnitType unitType = UnitType.PIXELS;
    /**
     * False for null or unparsable input, which then counts as 0 pixels.
     */
    private boolean set;

    public PercentValue(String spec) {
        if (spec == null) {
            return;
        }
        // Lowercased, so "25PX" and "0.5W" parse like their lowercase forms.
        String s = spec.trim().toLowerCase();
        String number = s;
        if (s.endsWith("%")) {
            unitType = UnitType.PERCENTAGE;
            number = s.substring(0, s.length() - 1);
        } else if (s.endsWith("dp") || s.endsWith("sp") || s.endsWith("px")) {
            // "sp" counts as DENSITY, so it is scaled by density only, like "dp".
            unitType = s.endsWith("px") ? UnitType.PIXELS : UnitType.DENSITY;
            number = s.substring(0, s.length() - 2);
        } else if (s.endsWith("m")) {
            unitType = UnitType.DENSITY;
            number = s.substring(0, s.length() - 1);
        } else if (s.endsWith("w")) {
            unitType = UnitType.HORIZONTAL_RATIO;
            number = s.substring(0, s.length() - 1);
        } else if (s.endsWith("h")) {
            unitType = UnitType.VERTICAL_RATIO;
            number = s.substring(0, s.length() - 1);
        }
        try {
            value = Float.parseFloat(number.trim());
            set = true;
        } catch (NumberFormatException e) {
            // Input such as "auto" or a bare "w" leaves the number unparsable; the unit goes back
            // to PIXELS so toPixels gives 0.
            value = 0f;
            unitType = UnitType.PIXELS;
        }
    }

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        // Null metrics or a non-positive density keep the previous value.
        if (metrics != null && metrics.density > 0) {
            density = metrics.density;
        }
    }

    /**
     * Pixels for this value: percentages and ratios are taken of the reference length, the other
     * units do not use it.
     */
    public int toPixels(int reference) {
        switch (unitType) {
            case PERCENTAGE:
                // "25%" with reference 400 gives 100.
                return Math.round(reference * value / 100f);
            case HORIZONTAL_RATIO:
            case VERTICAL_RATIO:
                // "0.5w" with reference 300 gives 150.
                return Math.round(reference * value);
            case DENSITY:
                // "10dp" at density 2.75 gives 27.5, rounded to 28.
                return Math.round(value * density);
            default:
                return Math.round(value);
        }
    }

    /**
     * The percentage, or 0 when the value is not a percentage.
     */
    public float getPercent() {
        return unitType == UnitType.PERCENTAGE ? value : 0f;
    }

    public boolean isSet() {
        return set;
    }

    public float getValue() {
        return value;
    }

    public boolean isPercent() {
        return unitType == UnitType.PERCENTAGE;
    }

    public boolean isHorizontalRatio() {
        return unitType == UnitType.HORIZONTAL_RATIO;
    }

    public boolean isVerticalRatio() {
        return unitType == UnitType.VERTICAL_RATIO;
    }

    public UnitType getUnitType() {
        return unitType;
    }
}
