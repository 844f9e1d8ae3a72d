/*
 * Exposes one int constant assigned in a static initializer, so it is read at run time rather than
 * inlined.
 */
package viewmodel;

public abstract class ResourceIds {
   public static final int resourceId;

   static {
      resourceId = 2131296812;
   }
}
