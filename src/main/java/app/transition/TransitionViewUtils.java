/*
 * Picks one ViewUtilsImpl when the class loads: the API 29 variant on Android 10 and later, the
 * base variant below. Every view-state call (transition alpha, visibility, bounds, matrix
 * transforms, reset and clear) is forwarded to it. Two Property objects let animators drive
 * transition alpha, through the same implementation, and clip bounds, through ViewCompat. Overlays
 * are created directly and do not depend on the chosen implementation.
 */
package app.transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

abstract class TransitionViewUtils {
    static final Property<View, Rect> clipBoundsProperty;
    private static ViewUtilsImpl impl;
    static final Property<View, Float> translationAlphaProperty;

    static {
        // The choice is made once in the static initializer and stays fixed for the process.
        if (Build.VERSION.SDK_INT >= 29) {
            impl = new ViewUtilsImplApi29();
        } else {
            impl = new ViewUtilsImplBase();
        }
        // get boxes the float for animators; set unboxes it, so a null Float throws
        // NullPointerException.
        translationAlphaProperty = new Property<View, Float>(Float.class, "translationAlpha") {
            public Float get(View view) {
                return Float.valueOf(TransitionViewUtils.getTransitionAlpha(view));
            }

            public void set(View view, Float f) {
                TransitionViewUtils.setTransitionAlpha(view, f.floatValue());
            }
        };
        // get returns null when the view has no clip bounds set, and set accepts null to clear
        // them.
        clipBoundsProperty = new Property<View, Rect>(Rect.class, "clipBounds") {
            public Rect get(View view) {
                return ViewCompat.getClipBounds(view);
            }

            public void set(View view, Rect rect) {
                ViewCompat.setClipBounds(view, rect);
            }
        };
    }

    static void resetTransitionState(View view) {
        impl.resetTransitionState(view);
    }

    static ViewOverlay createOverlay(View view) {
        return new ViewOverlayImpl(view);
    }

    static float getTransitionAlpha(View view) {
        return impl.getTransitionAlpha(view);
    }

    static ViewGroupOverlay createViewGroupOverlay(View view) {
        return new ViewGroupOverlayImpl(view);
    }

    static void clearViewState(View view) {
        impl.clearViewState(view);
    }

    static void setLeftTopRightBottom(View view, int i, int i2, int i3, int i4) {
        // The four ints are left, top, right and bottom, in that order.
        impl.setLeftTopRightBottom(view, i, i2, i3, i4);
    }

    static void setTransitionAlpha(View view, float f) {
        impl.setTransitionAlpha(view, f);
    }

    static void setTransitionVisibility(View view, int i) {
        impl.setTransitionVisibility(view, i);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        impl.transformMatrixToGlobal(view, matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        impl.transformMatrixToLocal(view, matrix);
    }
}
