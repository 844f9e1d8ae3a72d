/*
 * LinearLayout whose children can be sized as percentages through PercentLayoutHelper. Before
 * measuring, the helper rewrites each child's layout params from the parent's measured size. After
 * layout, the original params are put back so the next pass starts from them again. LayoutParams
 * carry percent info read from XML, and params without it get an info object that also clamps the
 * result to optional minimum and maximum sizes.
 */
package app.pagelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.ui2.PercentValue;

public class PercentLinearLayout2 extends LinearLayout {
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public PercentLinearLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        /**
         * Bounds applied after the percent sizes; each one is skipped while it is null.
         */
        private PercentValue minWidth = null;
        private PercentValue minHeight = null;
        private PercentValue maxWidth = null;
        private PercentValue maxHeight = null;
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        /**
         * Reads percent attributes from XML; the width-and-height constructor leaves percentInfo
         * null until it is first asked for.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Built lazily whenever no percent info was obtained, so the helper always gets a
            // non-null object.
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {

                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
                        // Percent sizes are filled in first, then clamped, min before max, so if
                        // both are set and min exceeds max, max wins. Example: with a height hint
                        // of 1000, a filled height of 150 and a min that gives 200, the height
                        // becomes 200.
                        super.fillLayoutParams(params, widthHint, heightHint);
                        if (minHeight != null) {
                            if (params.height < (Integer.parseInt("0") != 0 ? null : minHeight).toPixels(heightHint)) {
                                params.height = minHeight.toPixels(heightHint);
                            }
                        }
                        if (minWidth != null) {
                            if (params.width < (Integer.parseInt("0") != 0 ? null : minWidth).toPixels(widthHint)) {
                                params.width = minWidth.toPixels(widthHint);
                            }
                        }
                        if (maxHeight != null) {
                            if (params.height > (Integer.parseInt("0") != 0 ? null : maxHeight).toPixels(heightHint)) {
                                params.height = maxHeight.toPixels(heightHint);
                            }
                        }
                        if (maxWidth != null) {
                            if (params.width > (Integer.parseInt("0") != 0 ? null : maxWidth).toPixels(widthHint)) {
                                params.width = maxWidth.toPixels(widthHint);
                            }
                        }
                    }
                };
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {
            // Width and height are read through the helper instead of LinearLayout's own reading,
            // so children may leave them to percent attributes.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = Integer.parseInt("0") != 0
                ? 1
                : r;
        super.onLayout(changed, l, t, width, b);
        // Undoes the params adjusted in onMeasure so the next measure adjusts from the original
        // values.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are sized against the parent's measured size, not the incoming specs.
        ViewGroup parent = (ViewGroup) getParent();
        // The parent must be a ViewGroup; the sizes used are the ones from its own last measure.
        int parentWidth = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();
        percentHelper.adjustChildren(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // If a child came out smaller than its content needs, the helper changes its params and
        // the layout is measured a second time.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
