/*
 * Base for keyed extras: each instance owns an insertion-ordered map keyed by ExtrasKey, and
 * subclasses decide how get reads it. EmptyExtras is one shared instance whose get always returns
 * null.
 */
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewModelExtras {
   private final Map entries = new LinkedHashMap();

   public abstract Object get(ViewModelExtras.ExtrasKey key);

   /**
    * Returns the live map, not a copy; MutableViewModelExtras writes into it through this getter.
    */
   public final Map getEntries() {
      return this.entries;
   }

   public static final class EmptyExtras extends ViewModelExtras {
      public static final ViewModelExtras.EmptyExtras INSTANCE;

      private EmptyExtras() {
      }

      @Override
      public Object get(ViewModelExtras.ExtrasKey key) {
         Intrinsics.checkNotNullParameter((Object)key, "key");
         return null;
      }

      static {
         ViewModelExtras.EmptyExtras instance = new ViewModelExtras.EmptyExtras();
         INSTANCE = instance;
      }
   }

   public interface ExtrasKey {
   }
}
