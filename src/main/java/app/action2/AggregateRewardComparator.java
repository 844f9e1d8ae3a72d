package app.action2;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/**
 * Orders reward entries by aggregateRewardAmount as returned by getString, using compareValues,
 * which sorts null first.
 */
public final class AggregateRewardComparator implements Comparator {
    @Override
    public final int compare(Object o, Object o1) {
        JsonData first = (JsonData) o;
        String firstAmount = first.getString("aggregateRewardAmount");
        JsonData second = (JsonData) o1;
        String secondAmount = second.getString("aggregateRewardAmount");
        return ComparisonsKt.compareValues(firstAmount, secondAmount);
    }
}
