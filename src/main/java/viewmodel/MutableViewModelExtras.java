/*
 * Extras whose entries can change after creation: construction copies another extras object's
 * entries into this one's map, set adds or replaces a key, and get reads straight from that map.
 */
package viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableViewModelExtras extends ViewModelExtras {
   public MutableViewModelExtras() {
      // Mask 1 selects EmptyExtras, so this starts with no entries.
      this((ViewModelExtras)null, 1, (DefaultConstructorMarker)null);
   }

   public MutableViewModelExtras(ViewModelExtras initialExtras) {
      Intrinsics.checkNotNullParameter((Object)initialExtras, "initialExtras");
      // putAll copies the mappings at construction, so later changes to initialExtras do not show
      // up here, and changes here do not reach it.
      this.getEntries().putAll(initialExtras.getEntries());
   }

   // Default-argument constructor: bit 1 of the mask selects the empty extras.
   public MutableViewModelExtras(ViewModelExtras extras, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? (ViewModelExtras)ViewModelExtras.EmptyExtras.INSTANCE : extras);
   }

   @Override
   public Object get(ViewModelExtras.ExtrasKey key) {
      Intrinsics.checkNotNullParameter((Object)key, "key");
      // An absent key gives null, the same as a key stored with a null value.
      return this.getEntries().get(key);
   }

   public final void set(ViewModelExtras.ExtrasKey key, Object t) {
      Intrinsics.checkNotNullParameter((Object)key, "key");
      this.getEntries().put(key, t);
   }
}
