/*
 * Holds a version as a list of integer components and orders versions component by component, so
 * RemoteConfigManager can tell whether the installed build is below a required minimum. Equality
 * and hashing follow the component list, and toString rebuilds the dotted form.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

public final class AppVersion implements Comparable {
    private final List components;

    public AppVersion(List numbers) {
        Intrinsics.checkNotNullParameter(numbers, "numbers");
        this.components = numbers;
    }

    /**
     * Pairs the components with zip, which stops at the shorter list, so 1.2 and 1.2.7 compare as
     * 0. The result is the raw difference of the first unequal pair, not only its sign: 1.4.0
     * against 1.2.9 gives differences [0, 2, -9] and returns 2.
     */
    public int compareVersion(AppVersion other) {
        Intrinsics.checkNotNullParameter(other, "other");
        Iterable pairs = CollectionsKt.zip(this.components, other.components);
        ArrayList differences = new ArrayList(CollectionsKt.collectionSizeOrDefault(pairs, 10));
        Iterator iterator = pairs.iterator();
        while (iterator.hasNext()) {
            Pair pair = (Pair) iterator.next();
            int thisNumber = ((Number) pair.getFirst()).intValue();
            int otherNumber = ((Number) pair.getSecond()).intValue();
            differences.add(Integer.valueOf(thisNumber - otherNumber));
        }
        // The first component that differs decides the order.
        Object firstDifference = null;
        for (Object difference : differences) {
            if (((Number) difference).intValue() != 0) {
                firstDifference = difference;
                break;
            }
        }
        Integer result = (Integer) firstDifference;
        return result != null ? result.intValue() : 0;
    }

    @Override
    public int compareTo(Object obj) {
        return compareVersion((AppVersion) obj);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppVersion)) {
            return false;
        }
        Object obj = Integer.parseInt("0") != 0 ? null : other;
        return !Intrinsics.areEqual(this.components, ((AppVersion) obj).components) ? false : true;
    }

    @Override
    public int hashCode() {
        return this.components.hashCode();
    }

    @Override
    public String toString() {
        // Joins with dots and no truncation limit, so [1, 2, 3] prints as "1.2.3".
        return CollectionsKt.joinToString(this.components, ".", "", "", -1, "...", null);
    }
}
