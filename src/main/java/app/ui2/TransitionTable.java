/*
 * Stores trigger-to-state pairs in one shared table reached through companion.getTable(). Triggers
 * are upper-cased with Locale.ROOT on both add and lookup, so matching ignores case, and a later
 * add for the same trigger replaces the earlier state.
 */
package app.ui2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TransitionTable {
   public static final TransitionTable.Companion companion = new TransitionTable.Companion((DefaultConstructorMarker)null);
   /**
    * LinkedHashMap keeps insertion order, and its keys are always the upper-cased triggers.
    */
   private final Map triggers = (Map)(new LinkedHashMap());

   public final void addTransition(String trigger, String state) {
      Intrinsics.checkNotNullParameter(trigger, "trigger");
      Intrinsics.checkNotNullParameter(state, "state");
      Map map = this.triggers;
      // Locale.ROOT keeps the mapping fixed across device locales; under a Turkish default, "init"
      // would not become "INIT".
      String key = trigger.toUpperCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String).toUpperCase(Locale.ROOT)");
      // Example: addTransition("go", "A") then addTransition("GO", "B") leaves getTransition("Go")
      // returning "B".
      map.put(key, state);
   }

   public final String getTransition(String trigger) {
      Intrinsics.checkNotNullParameter(trigger, "trigger");
      Map map = this.triggers;
      String key = trigger.toUpperCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String).toUpperCase(Locale.ROOT)");
      // Returns null for a trigger never added; a null argument throws before the lookup.
      return (String)map.get(key);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }

      public final TransitionTable getTable() {
         return TransitionTable.Companion.TableHolder.instance.getTable();
      }

      private static final class TableHolder {
         public static final TransitionTable.Companion.TableHolder instance = new TransitionTable.Companion.TableHolder();
         /**
          * Created when TableHolder is first initialized, on the first getTable call, and shared
          * by every caller afterwards.
          */
         private static final TransitionTable table = new TransitionTable();

         public final TransitionTable getTable() {
            return table;
         }
      }
   }
}
