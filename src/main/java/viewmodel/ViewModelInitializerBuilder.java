/*
 * Collects class and initializer pairs in the order added and turns them into an
 * InitializerViewModelFactory. addInitializer converts the Kotlin class to its Java class, which
 * the factory compares by equality. Because the factory keeps the last match, adding the same
 * class twice means the later function is used. build copies the list into a new array, so
 * initializers added afterwards do not reach a factory already built.
 */
package viewmodel;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class ViewModelInitializerBuilder {
   private final List initializers = (List)(new ArrayList());

   public final void addInitializer(KClass clazz, Function1 initializer) {
      Intrinsics.checkNotNullParameter((Object)clazz, "clazz");
      Intrinsics.checkNotNullParameter((Object)initializer, "initializer");
      this.initializers.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
   }

   public final ViewModelProvider.Factory build() {
      ViewModelInitializer[] initializerArray = (ViewModelInitializer[])this.initializers.toArray(new ViewModelInitializer[0]);
      // Arrays.copyOf makes a second copy of the array that toArray has just produced; the factory
      // stores whatever array it receives.
      return (ViewModelProvider.Factory)(new InitializerViewModelFactory((ViewModelInitializer[])Arrays.copyOf(initializerArray, initializerArray.length)));
   }
}
