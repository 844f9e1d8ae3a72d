package enums;

import app.util.Checks;

public abstract class EnumEntriesKt {
   /**
    * Wraps the array itself, so later writes to it show in the list.
    */
   public static final EnumEntries enumEntries(Enum[] entries) {
      Checks.checkParameterNotNull(entries, "entries");
      return new EnumEntriesList(entries);
   }
}
