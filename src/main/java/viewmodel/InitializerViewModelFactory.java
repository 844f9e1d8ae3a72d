/*
 * Creates ViewModels for a ViewModelProvider by finding, among the initializers given at
 * construction, those whose class equals the requested class exactly, then calling the initializer
 * function with the creation extras. A subclass or superclass of a registered class does not
 * match. When nothing matches, or the last match returns something that is not a ViewModel, create
 * throws IllegalArgumentException naming the class.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
   private final ViewModelInitializer[] initializers;

   public InitializerViewModelFactory(ViewModelInitializer... initializers) {
      Intrinsics.checkNotNullParameter(initializers, "initializers");
      // The array is kept as passed, not copied; ViewModelInitializerBuilder hands in a fresh
      // copy.
      this.initializers = initializers;
   }

   @Override
   public ViewModel create(Class modelClass, CreationExtras extras) {
      Intrinsics.checkNotNullParameter((Object)modelClass, "modelClass");
      Intrinsics.checkNotNullParameter((Object)extras, "extras");
      ViewModel viewModel = (ViewModel)null;
      ViewModelInitializer[] initializers = this.initializers;
      int count = initializers.length;

      int index;
      // There is no break. If several initializers share a class, the last one wins, and a
      // non-ViewModel result from it clears an earlier match.
      for(index = 0; index < count; ++index) {
         ViewModelInitializer viewModelInitializer = initializers[index];
         if (Intrinsics.areEqual(viewModelInitializer.getModelClass(), modelClass)) {
            // Every matching initializer is invoked, even one whose result a later match replaces.
            Object vm = viewModelInitializer.getInitializer().invoke(extras);
            viewModel = vm instanceof ViewModel ? (ViewModel)vm : null;
         }
      }

      if (viewModel != null) {
         return viewModel;
      } else {
         throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
      }
   }
}
