/*
 * Performs TransitionViewUtils' view work through public View calls. The reset and clear hooks do
 * nothing, and transition alpha and visibility set the ordinary alpha and visibility. The two
 * matrix methods walk up the parent chain recursively, so the root's offset is applied first and
 * the view's own last.
 */
package app.transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/**
 * The view operations of TransitionViewUtils done with public View methods only; alpha and
 * visibility fall back to the plain alpha and visibility.
 */
class ViewUtilsImpl {
    void resetTransitionState(View view) {
    }

    void clearViewState(View view) {
    }

    float getTransitionAlpha(View view) {
        return view.getAlpha();
    }

    void setTransitionAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // Each edge is set with its own call, left, top, right, then bottom.
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    void transformMatrixToGlobal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToGlobal(parentView, matrix);
            // The parent's scroll is taken off before this view's offset is added; a view at left
            // 10, top 20 in a root at 0,0 scrolled by 0,5 maps its local (0,0) to (10,15).
            matrix.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            // A non-identity View matrix, from rotation, scale or translation, is applied last, in
            // the view's own coordinates.
            matrix.preConcat(viewMatrix);
        }
    }

    void transformMatrixToLocal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToLocal(parentView, matrix);
            // Mirrors the global walk with post-operations and opposite signs, undoing each
            // level's offset from the root down.
            matrix.postTranslate(parentView.getScrollX(), parentView.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            Matrix inverted = new Matrix();
            // A matrix that cannot be inverted, such as one with scaleX 0, is skipped, leaving
            // only the translations.
            if (viewMatrix.invert(inverted)) {
                matrix.postConcat(inverted);
            }
        }
    }
}
