/*
 * Lays out children as a LinearLayout while sizing them as percentages through the androidx
 * PercentLayoutHelper, with optional min and max limits on each child's size. onMeasure has the
 * helper rewrite every child's layout params from its percentages, measures, and measures again if
 * the helper reports a child too small. onLayout then lays out and has the helper put the original
 * params back. That restore must follow every adjust, so the next measure pass starts from the
 * declared percentages instead of from sizes already computed.
 */
package app.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.ui2.PercentValue;

public class PercentLinearLayout2 extends LinearLayout {
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public static class PercentLayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        /**
         * A null limit leaves that side unclamped; the fillLayoutParams override checks each one
         * for null.
         */
        private PercentValue maxWidth = null;
        private PercentValue maxHeight = null;
        private PercentValue minWidth = null;
        private PercentValue minHeight = null;
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * These static readers let the anonymous PercentLayoutInfo below reach the limits of the
         * enclosing params.
         */
        static PercentValue getMaxHeight(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.maxHeight;
        }

        static PercentValue getMaxWidth(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.maxWidth;
        }

        static PercentValue getMinHeight(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.minHeight;
        }

        static PercentValue getMinWidth(PercentLayoutParams percentLayoutParams) {
            return percentLayoutParams.minWidth;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Built lazily only when the XML constructor left percentInfo null. Only this lazily
            // built info applies the min/max clamp; info parsed from attributes keeps the helper's
            // plain behaviour.
            if (this.percentInfo == null) {
                this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams layoutParams, int widthHint, int heightHint) {
                        // super sets width and height from the percentages against widthHint and
                        // heightHint, and the limits are applied after it. Min limits come before
                        // max ones, so when a min exceeds a max, the max wins.
                        super.fillLayoutParams(layoutParams, widthHint, heightHint);
                        // Clamp the computed size to the optional min/max limits
                        if (PercentLayoutParams.getMinHeight(PercentLayoutParams.this) != null) {
                            int height = layoutParams.height;
                            PercentValue minHeight = null;
                            if (Integer.parseInt("0") == 0) {
                                minHeight = PercentLayoutParams.getMinHeight(PercentLayoutParams.this);
                            }
                            // Heights are not checked for being negative here, so MATCH_PARENT
                            // (-1) or WRAP_CONTENT (-2) sits below any non-negative minimum and is
                            // replaced by it. If toPixels gives 500, a computed 300 becomes 500.
                            if (height < minHeight.toPixels(heightHint)) {
                                layoutParams.height = PercentLayoutParams.getMinHeight(PercentLayoutParams.this).toPixels(heightHint);
                            }
                        }
                        if (PercentLayoutParams.getMinWidth(PercentLayoutParams.this) != null) {
                            int width = layoutParams.width;
                            PercentValue minWidth = null;
                            if (Integer.parseInt("0") == 0) {
                                minWidth = PercentLayoutParams.getMinWidth(PercentLayoutParams.this);
                            }
                            if (width < minWidth.toPixels(widthHint)) {
                                layoutParams.width = PercentLayoutParams.getMinWidth(PercentLayoutParams.this).toPixels(widthHint);
                            }
                        }
                        if (PercentLayoutParams.getMaxHeight(PercentLayoutParams.this) != null) {
                            int height = layoutParams.height;
                            PercentValue maxHeight = null;
                            if (Integer.parseInt("0") == 0) {
                                maxHeight = PercentLayoutParams.getMaxHeight(PercentLayoutParams.this);
                            }
                            // If toPixels gives 350 and the height is 500, the height becomes 350.
                            if (height > maxHeight.toPixels(heightHint)) {
                                layoutParams.height = PercentLayoutParams.getMaxHeight(PercentLayoutParams.this).toPixels(heightHint);
                            }
                        }
                        if (PercentLayoutParams.getMaxWidth(PercentLayoutParams.this) != null) {
                            int width = layoutParams.width;
                            PercentValue maxWidth = null;
                            if (Integer.parseInt("0") == 0) {
                                maxWidth = PercentLayoutParams.getMaxWidth(PercentLayoutParams.this);
                            }
                            if (width > maxWidth.toPixels(widthHint)) {
                                layoutParams.width = PercentLayoutParams.getMaxWidth(PercentLayoutParams.this).toPixels(widthHint);
                            }
                        }
                    }
                };
            }
            return this.percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray typedArray, int widthAttr, int heightAttr) {
            // The helper reads the base width and height in place of LinearLayout's default
            // parsing.
            PercentLayoutHelper.fetchWidthAndHeight(this, typedArray, widthAttr, heightAttr);
        }

        public PercentLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            // Percent attributes from XML are parsed once here and returned as they are by
            // getPercentLayoutInfo.
            this.percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attributeSet);
        }
    }

    public PercentLinearLayout2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public PercentLayoutParams generateLayoutParams(AttributeSet attributeSet) {
        // Makes inflated children carry PercentLayoutParams, which the helper needs to find their
        // percent info.
        return new PercentLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (Integer.parseInt("0") != 0) {
            left = 1;
            top = 1;
            right = 1;
        }
        super.onLayout(changed, left, top, right, bottom);
        // Undoes the size changes that adjustChildren made in onMeasure, once the children are
        // placed.
        this.percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grandparent's measured size is used in place of the given specs
        ViewParent parent = getParent();
        // Requires a parent whose own parent is a ViewGroup. While the grandparent is itself
        // measuring, its measured sizes may still be from its previous pass, and zero before its
        // first one.
        View container = (ViewGroup) parent.getParent();
        int measuredWidth = container.getMeasuredWidth();
        int measuredHeight = container.getMeasuredHeight();
        PercentLayoutHelper helper = this.percentHelper;
        if (Integer.parseInt("0") == 0) {
            helper.adjustChildren(measuredWidth, measuredHeight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The helper returns true when it changed a child's params because that child measured
        // smaller than its content; a second super.onMeasure picks up those changes.
        if (this.percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
