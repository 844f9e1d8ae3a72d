package app.action2;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/**
 * Orders reward entries by aggregateRewardAmount as a number; a missing amount reads as -1 and
 * sorts first.
 */
public final class AggregateRewardComparator implements Comparator {
    @Override
    public final int compare(Object o, Object o1) {
        JsonData first = (JsonData) o;
        Double firstAmount = first.getDouble("aggregateRewardAmount");
        JsonData second = (JsonData) o1;
        Double secondAmount = second.getDouble("aggregateRewardAmount");
        return ComparisonsKt.compareValues(firstAmount, secondAmount);
    }
}
