/*
 * Orders Comparable values in descending order by swapping the operands of compareTo, and reversed
 * returns NaturalComparator's shared instance.
 */
package comparators;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseNaturalComparator implements Comparator {
   public static final ReverseNaturalComparator INSTANCE;

   private ReverseNaturalComparator() {
   }

   public int compareValues(Comparable a, Comparable b) {
      Intrinsics.checkNotNullParameter((Object)a, "a");
      Intrinsics.checkNotNullParameter((Object)b, "b");
      // Example: a=1, b=2 gives 2.compareTo(1), a positive value, so 1 sorts after 2.
      return b.compareTo(a);
   }

   @Override
   public int compare(Object a, Object b) {
      return this.compareValues((Comparable)a, (Comparable)b);
   }

   @Override
   public final Comparator reversed() {
      Comparator comparator = NaturalComparator.INSTANCE;
      return comparator;
   }

   static {
      ReverseNaturalComparator instance = new ReverseNaturalComparator();
      INSTANCE = instance;
   }
}
