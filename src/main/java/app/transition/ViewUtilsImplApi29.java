/*
 * Forwards each transition helper to the View method of the same name, which API 29 made public.
 * Every override is a single call with the same arguments, so the result and side effects are
 * exactly those of the platform View method.
 */
package app.transition;

import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.RequiresApi;

/**
 * From API 29 View has public transition methods.
 */
@RequiresApi(29)
final class ViewUtilsImplApi29 extends ViewUtilsImpl {
    @Override
    float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    @Override
    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // Sets all four frame edges in one call, in left, top, right, bottom order, as the View
        // method takes them.
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    @Override
    void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }
}
