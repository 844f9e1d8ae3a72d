/*
 * Holds one fixed id, a compile-time constant copied into code that reads it.
 */
package resources;

public abstract class LayoutResources {
   public static final int resourceId = 2131492992;
}
