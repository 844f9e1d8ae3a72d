/*
 * Presents an enum array as a read-only list whose membership and index lookups take constant
 * time. Each lookup reads the slot at the element's ordinal and compares by identity, so the array
 * must hold every entry at the index equal to its ordinal.
 */
package enums;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
   /**
    * The caller's array itself, not a copy, so writes to it show through this list.
    */
   private final Enum[] entries;

   public EnumEntriesList(Enum[] entries) {
      super();
      Intrinsics.checkNotNullParameter(entries, "entries");
      this.entries = entries;
   }

   @Override
   public final boolean contains(Object element) {
      // Null and non-enum arguments fail instanceof, so they are reported absent.
      if (!(element instanceof Enum)) {
         return false;
      }
      return this.containsEntry((Enum) element);
   }

   public boolean containsEntry(Enum element) {
      Intrinsics.checkNotNullParameter(element, "element");
      boolean found;
      // getOrNull yields null for an ordinal past the end, e.g. ordinal 5 in a three-entry array,
      // so such an element counts as absent.
      if ((Enum)ArraysKt.getOrNull(this.entries, element.ordinal()) == element) {
         found = true;
      } else {
         found = false;
      }

      return found;
   }

   @Override
   public Enum get(int index) {
      // Indexes outside 0 to size minus one throw IndexOutOfBoundsException.
      AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
      return this.entries[index];
   }

   @Override
   public int getSize() {
      int size = this.entries.length;
      return size;
   }

   // An entry's index is its ordinal, as long as the entry belongs to this list.
   public int positionOf(Enum element) {
      Intrinsics.checkNotNullParameter(element, "element");
      int ordinal = element.ordinal();
      // An entry of another enum type with the same ordinal fails the identity test and gets -1.
      return (Enum)ArraysKt.getOrNull(this.entries, ordinal) != element ? -1 : ordinal;
   }

   @Override
   public final int indexOf(Object element) {
      if (!(element instanceof Enum)) {
         return -1;
      }
      return this.positionOf((Enum) element);
   }

   // Entries are distinct, so the last index equals the first one.
   public int indexOfEntry(Enum element) {
      Intrinsics.checkNotNullParameter(element, "element");
      return this.indexOf(element);
   }

   @Override
   public final int lastIndexOf(Object element) {
      if (!(element instanceof Enum)) {
         return -1;
      }
      return this.indexOfEntry((Enum) element);
   }
}
