/*
 * Holds a single resource id as a static final int.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId = 2131296809;
}
