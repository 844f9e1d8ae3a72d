/*
 * Upper-cases an action name with the default locale and, when it equals VERIFYELIGIBILITY, clears
 * the EligibilityVerified event through EventManager. One shared instance is reached through
 * Companion.getInstance, which returns the object held by a nested holder class.
 */
package app.action;

import com.melvero.common.event.EventManager;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ActionHandler {
   public static final Companion Companion = new Companion(null);

   public final void handleAction(String action) {
      Intrinsics.checkNotNullParameter(action, "action");
      Locale locale = Locale.getDefault();
      Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
      // Matching happens on the upper-cased text, so "verifyEligibility" and "VerifyEligibility"
      // both reach the clear call.
      String upperAction = action.toUpperCase(locale);
      Intrinsics.checkNotNullExpressionValue(upperAction, "this as java.lang.String).toUpperCase(locale)");
      if (Intrinsics.areEqual(upperAction, "VERIFYELIGIBILITY")) {
         EventManager.clearEvent("EligibilityVerified");
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final ActionHandler getInstance() {
         return SingletonHolder.INSTANCE.getDispatcher();
      }
   }

   private static final class SingletonHolder {
      public static final SingletonHolder INSTANCE = new SingletonHolder();
      /**
       * Created when the holder class is first initialized, so every getInstance call returns this
       * same object.
       */
      private static final ActionHandler dispatcher = new ActionHandler();

      public final ActionHandler getDispatcher() {
         return dispatcher;
      }
   }
}
