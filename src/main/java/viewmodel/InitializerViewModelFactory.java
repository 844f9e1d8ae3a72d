package viewmodel;

import androidx.lifecycle.e0_2;
import androidx.lifecycle.f0_2;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerViewModelFactory implements f0_2.b_2 {
   private final ViewModelInitializer[] initializers;

   public InitializerViewModelFactory(ViewModelInitializer... initializers) {
      Intrinsics.checkNotNullParameter(initializers, "initializers");
      this.initializers = initializers;
   }

   @Override
   public e0_2 b(Class modelClass, ViewModelExtras extras) {
      Intrinsics.checkNotNullParameter((Object)modelClass, "modelClass");
      Intrinsics.checkNotNullParameter((Object)extras, "extras");
      e0_2 viewModel = (e0_2)null;
      ViewModelInitializer[] initializers = this.initializers;
      int count = initializers.length;

      int index;
      // There is no break. If several initializers share a class, the last one wins, and a
      // non-e0_2 result from it clears an earlier match.
      for(index = 0; index < count; ++index) {
         ViewModelInitializer viewModelInitializer = initializers[index];
         // Uses exact Class equality, so a subclass of a registered class finds no initializer.
         if (Intrinsics.areEqual(viewModelInitializer.getModelClass(), modelClass)) {
            Object vm = viewModelInitializer.getInitializer().invoke(extras);
            viewModel = vm instanceof e0_2 ? (e0_2)vm : null;
         }
      }

      if (viewModel != null) {
         return viewModel;
      } else {
         throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
      }
   }
}
