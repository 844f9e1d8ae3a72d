/*
 * Stores a value with its unit, and conversions go through meters.
 */
package app.action2;

/**
 * A distance with its unit; valueIn converts it to another unit.
 */
public final class Distance {

    public enum DistanceUnit {
        METERS(1d),
        KM(1000d);

        private final double meters;

        DistanceUnit(double meters) {
            this.meters = meters;
        }
    }

    private final DistanceUnit unit;
    private final double value;

    public Distance(DistanceUnit unit, double value) {
        this.unit = unit;
        this.value = value;
    }

    public double valueIn(DistanceUnit target) {
        // Scales up to meters, then down to the target: 2.5 KM in METERS is 2.5*1000/1 = 2500, and
        // 1500 METERS in KM is 1.5.
        return value * unit.meters / target.meters;
    }
}
