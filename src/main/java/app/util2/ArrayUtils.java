/*
 * Shared empty arrays, binary searches over the first size slots of sorted int and long arrays,
 * and helpers that round a requested length up to a preset capacity.
 */
package app.util2;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Expects array[0..size) sorted ascending; with duplicates any one match may be returned. A
     * miss gives the complement of the insertion point: for [1, 3, 5] and 4, low ends at 2, the
     * result is -3, and ~(-3) recovers 2.
     */
    public static final int binarySearchInts(int[] array, int size, int value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // Not found: the complement of the insertion point.
        return ~low;
    }

    public static final int binarySearchLongs(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // Not found: the complement of the insertion point.
        return ~low;
    }

    public static final boolean equalObjects(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /**
     * Candidates are powers of two from 16 upward minus 12, so 4, 20, 52, 116 and on; the first
     * that fits is returned, so a need of 10 gives 20. If none fits, need comes back unchanged.
     */
    public static final int idealByteArraySize(int need) {
        for (int shift = 4; shift < 32; shift++) {
            int size = (1 << shift) - 12;
            if (need <= size) {
                return size;
            }
        }
        return need;
    }

    /**
     * Works in bytes: a need of 3 becomes 12 bytes, rounds to 20, and returns 5.
     */
    public static final int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    public static final int idealLongArraySize(int need) {
        return idealByteArraySize(need * 8) / 8;
    }
}
