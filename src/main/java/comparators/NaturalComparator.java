/*
 * Orders Comparable values by their own compareTo through one shared instance; reversed returns
 * ReverseNaturalComparator's shared instance rather than a wrapper.
 */
package comparators;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalComparator implements Comparator {
   public static final NaturalComparator INSTANCE;

   private NaturalComparator() {
   }

   public int compareValues(Comparable a, Comparable b) {
      Intrinsics.checkNotNullParameter((Object)a, "a");
      Intrinsics.checkNotNullParameter((Object)b, "b");
      return a.compareTo(b);
   }

   @Override
   public int compare(Object a, Object b) {
      // Arguments must be non-null Comparable values: null fails the parameter check and any other
      // object fails the cast.
      return this.compareValues((Comparable)a, (Comparable)b);
   }

   @Override
   public final Comparator reversed() {
      Comparator comparator = ReverseNaturalComparator.INSTANCE;
      return comparator;
   }

   static {
      NaturalComparator instance = new NaturalComparator();
      INSTANCE = instance;
   }
}
