/*
 * Wraps a non-null enum array in an EnumEntriesList, which keeps that same array without copying.
 */
package enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntriesKt {
   public static final EnumEntries enumEntries(Enum[] entries) {
      Intrinsics.checkNotNullParameter(entries, "entries");
      return new EnumEntriesList(entries);
   }
}
