/*
 * Gives map code a GoogleMap whose delegate is a dynamic proxy answering by method name, so
 * markers can be added and the projection read with no renderer. Each addMarker records its
 * MarkerOptions in added and returns a marker delegate proxy, kept in delegates, that holds one
 * tag and reports the options' position. marker(index) wraps the delegate at that index in a real
 * Marker. clear empties both lists, so indexes start again from zero.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A real GoogleMap over a delegate that records the markers added, in place of the Play services
 * map renderer that does not run under Robolectric. Markers keep their tag; the projection shows
 * a fixed region.
 */
final class RecordingMap {
    /**
     * Every projection call reports this box as the visible region, both as its corners and as its
     * bounds.
     */
    static final LatLngBounds REGION = new LatLngBounds(new LatLng(39.8, -75.3), new LatLng(40.2, -75.0));
    /**
     * added and delegates grow together, so index i in each refers to the same marker until clear.
     */
    final List<MarkerOptions> added = new ArrayList<>();
    final List<Object> delegates = new ArrayList<>();
    /**
     * The handler sees only the method name, so every overload with that name gets the same
     * answer.
     */
    final GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, (name, args) -> {
        switch (name) {
            case "addMarker":
                added.add((MarkerOptions) args[0]);
                // A one-element array gives each marker its own tag slot that the proxy below can
                // change.
                Object[] tag = new Object[1];
                return record(proxy(Class.forName("com.google.android.gms.internal.maps.zzah"), (marker, margs) -> {
                    if (marker.equals("zzz")) tag[0] = margs[0];          // setTag
                    if (marker.equals("zzi")) return tag[0];               // getTag
                    // The position comes straight from the options given to addMarker.
                    if (marker.equals("zzj")) return ((MarkerOptions) args[0]).getPosition();
                    return null;
                }));
            case "getUiSettings":
                return proxy(Class.forName("com.google.android.gms.maps.internal.IUiSettingsDelegate"), (n, a) -> null);
            case "getProjection":
                // The corners are passed as near-left, near-right, far-left and far-right:
                // southwest, southeast, northwest and northeast of REGION.
                return proxy(Class.forName("com.google.android.gms.maps.internal.IProjectionDelegate"), (n, a) -> new VisibleRegion(
                        new LatLng(REGION.southwest.latitude, REGION.southwest.longitude), new LatLng(REGION.southwest.latitude, REGION.northeast.longitude),
                        new LatLng(REGION.northeast.latitude, REGION.southwest.longitude), REGION.northeast, REGION));
            case "clear":
                added.clear();
                delegates.clear();
                return null;
            default:
                return null;
        }
    }));

    interface Handler {
        Object call(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object result = handler.call(method.getName(), args);
            // A proxy that returns null for a primitive return type would fail on unboxing, so
            // boolean methods get false and numeric ones get 0.
            if (result == null && method.getReturnType() == boolean.class) return false;
            if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) return 0;
            return result;
        });
    }

    private Object record(Object delegate) {
        delegates.add(delegate);
        return delegate;
    }

    /** The marker the map handed back for the index-th addMarker, as a tap delivers it. */
    Marker marker(int index) throws Exception {
        Class<?> type = Class.forName("com.google.android.gms.internal.maps.zzah");
        // Marker's constructor takes the delegate type, so it is found by reflection from the same
        // class name that the proxy implements.
        return Marker.class.getConstructor(type).newInstance(delegates.get(index));
    }
}
