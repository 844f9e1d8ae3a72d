/*
 * Pairs a ViewModel class with the function that builds it from creation extras;
 * InitializerViewModelFactory compares modelClass with the requested class and calls initializer
 * on a match. Both parts are required and fixed at construction.
 */
package viewmodel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer {
   private final Class modelClass;
   private final Function1 initializer;

   public ViewModelInitializer(Class clazz, Function1 initializer) {
      Intrinsics.checkNotNullParameter((Object)clazz, "clazz");
      Intrinsics.checkNotNullParameter((Object)initializer, "initializer");
      this.modelClass = clazz;
      this.initializer = initializer;
   }

   public final Class getModelClass() {
      return this.modelClass;
   }

   public final Function1 getInitializer() {
      return this.initializer;
   }
}
