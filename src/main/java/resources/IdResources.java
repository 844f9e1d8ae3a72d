/*
 * Holds one fixed id; as a compile-time constant it is copied into callers.
 */
package resources;

public abstract class IdResources {
   public static final int resourceId = 2131296743;
}
