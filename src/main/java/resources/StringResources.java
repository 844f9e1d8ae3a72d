/*
 * Holds one fixed id; callers get its value inlined as a compile-time constant.
 */
package resources;

public abstract class StringResources {
   public static final int resourceId = 2131820737;
}
