/*
 * A LinearLayout whose children can size themselves as percentages of the parent through the
 * androidx percent helper, with optional minimum and maximum sizes. In onMeasure the helper
 * rewrites each child's layout params from its percent info before measuring, and onLayout
 * restores the declared params for the next pass. Params built in code with PercentValue bounds
 * get a lazily made info object that clamps the computed size. Drawing is clipped to the
 * background's corner radius when that background is a GradientDrawable, either directly or as
 * layer 1 of a LayerDrawable.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.PercentValue;

public class PercentLinearLayout extends LinearLayout {
    /**
     * Holds the original child params between adjustChildren and restoreOriginalParams, so those
     * two calls must stay paired.
     */
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    /**
     * Layout params that carry percent info plus optional size bounds; a null bound is not
     * applied.
     */
    public static class PercentLayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        private PercentValue maxHeight = null;
        private PercentValue maxWidth = null;
        private PercentValue minHeight = null;
        private PercentValue minWidth = null;
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        static /* synthetic */ PercentValue getMaxHeight(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.maxHeight;
        }

        static /* synthetic */ PercentValue getMaxWidth(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.maxWidth;
        }

        static /* synthetic */ PercentValue getMinHeight(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.minHeight;
        }

        static /* synthetic */ PercentValue getMinWidth(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.minWidth;
        }

        public PercentLayoutParams(int w, int h) {
            super(w, h);
        }

        /**
         * These bounds take effect only because percentInfo stays null here, so
         * getPercentLayoutInfo builds the clamping version.
         */
        public PercentLayoutParams(int w, int h, PercentValue minW, PercentValue minH, PercentValue maxW, PercentValue maxH) {
            super(w, h);
            this.maxWidth = maxW;
            this.minWidth = minW;
            this.maxHeight = maxH;
            this.minHeight = minH;
        }

        /**
         * If this returns a non-null info, the clamping info below is never built; the bounds are
         * null for this constructor anyway.
         */
        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            this.percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        /**
         * Reads width and height through the percent helper rather than LinearLayout's own
         * reading, so percent-sized children may leave them out.
         */
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Built on first request and cached for later calls.
            if (this.percentInfo == null) {
                this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
                        // The base fill runs first, so the bounds clamp its result. Minimums are
                        // applied before maximums, so max wins when they conflict: with min at 300
                        // px and max at 200 px, a height of 100 becomes 300 and then 200.
                        super.fillLayoutParams(params, parentWidth, parentHeight);
                        // A negative size such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) is left
                        // alone; only sizes below the minimum are raised.
                        if (!(PercentLayoutParams.this.minHeight == null || params.height < 0 || params.height >= PercentLayoutParams.getMinHeight(PercentLayoutParams.this).toPixels(parentHeight))) {
                            params.height = PercentLayoutParams.getMinHeight(PercentLayoutParams.this).toPixels(parentHeight);
                        }
                        if (!(PercentLayoutParams.this.minWidth == null || params.width < 0 || params.width >= PercentLayoutParams.getMinWidth(PercentLayoutParams.this).toPixels(parentWidth))) {
                            params.width = PercentLayoutParams.getMinWidth(PercentLayoutParams.this).toPixels(parentWidth);
                        }
                        // Any size above the maximum is lowered to it.
                        if (PercentLayoutParams.this.maxHeight != null && params.height > PercentLayoutParams.getMaxHeight(PercentLayoutParams.this).toPixels(parentHeight)) {
                            params.height = PercentLayoutParams.getMaxHeight(PercentLayoutParams.this).toPixels(parentHeight);
                        }
                        if (PercentLayoutParams.this.maxWidth != null && params.width > PercentLayoutParams.getMaxWidth(PercentLayoutParams.this).toPixels(parentWidth)) {
                            params.width = PercentLayoutParams.getMaxWidth(PercentLayoutParams.this).toPixels(parentWidth);
                        }
                    }
                };
            }
            return this.percentInfo;
        }
    }

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflated children get PercentLayoutParams, so the helper finds percent info on them.
     */
    public PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLayoutParams(getContext(), attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rewrites the children's params to pixel sizes for this parent spec; onLayout puts the
        // originals back.
        this.percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        int h = heightMeasureSpec;
        // Nested RecyclerViews are measured with an unspecified height
        if (containsRecyclerView(this)) {
            h = 0;
        }
        super.onMeasure(widthMeasureSpec, h);
        // If the helper reports a child measured too small, measure again with the caller's
        // original height spec.
        if (this.percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Restoring comes after super.onLayout because child layout uses the rewritten params.
        super.onLayout(changed, l, t, r, b);
        this.percentHelper.restoreOriginalParams();
    }

    /**
     * Depth-first search that stops at the first RecyclerView found; a view that is not a
     * ViewGroup and not a RecyclerView gives false.
     */
    private boolean containsRecyclerView(View v) {
        boolean rV = false;
        if (v instanceof RecyclerView) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vG = (ViewGroup) v;
            int i = 0;
            while (true) {
                if (i >= vG.getChildCount()) {
                    break;
                } else if (containsRecyclerView(vG.getChildAt(i))) {
                    rV = true;
                    break;
                } else {
                    i++;
                }
            }
        }
        return rV;
    }

    protected void onDraw(Canvas canvas) {
        // Clip drawing to the rounded corners of the background
        Path p = null;
        // The layer-count check must come first, since getDrawable(1) needs at least two layers.
        if (getBackground() instanceof LayerDrawable && ((LayerDrawable) getBackground()).getNumberOfLayers() > 1
                && ((LayerDrawable) getBackground()).getDrawable(1) instanceof GradientDrawable) {
            // Uses layer 1 when it is a GradientDrawable; other layered backgrounds are not
            // clipped.
            GradientDrawable bg = (GradientDrawable) ((LayerDrawable) getBackground()).getDrawable(1);
            p = new Path();
            // The drawable's single corner radius is used for x and y on every corner of the
            // current clip bounds.
            p.addRoundRect(new RectF(canvas.getClipBounds()), bg.getCornerRadius(), bg.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(p);
        } else if (getBackground() instanceof GradientDrawable) {
            GradientDrawable bg2 = (GradientDrawable) getBackground();
            p = new Path();
            p.addRoundRect(new RectF(canvas.getClipBounds()), bg2.getCornerRadius(), bg2.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(p);
        }
        super.onDraw(canvas);
    }
}
