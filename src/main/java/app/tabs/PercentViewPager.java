/*
 * Pages through children as a ViewPager while sizing them as percentages through the androidx
 * PercentLayoutHelper, with optional min and max limits. It can turn off swipe paging and clips
 * its own drawing to the rounded corners of its background shape. Measuring follows the helper's
 * cycle: adjust the children's params from the given measure specs, measure, measure again if a
 * child came out too small, then restore the original params after layout. setPagingEnabled
 * switches a flag that both touch handlers read, so swipes are ignored while it is false.
 */
package app.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.viewpager.widget.ViewPager;

import app.ui2.PercentValue;

public class PercentViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public static class PercentViewPagerLayoutParams extends ViewPager.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        private PercentValue maxWidth = null;
        private PercentValue maxHeight = null;
        private PercentValue minWidth = null;
        private PercentValue minHeight = null;
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        /**
         * Params built in code start with no percent info, so getPercentLayoutInfo creates the
         * clamping info for them. Width and height are taken as given, and any limit may be null.
         */
        public PercentViewPagerLayoutParams(int width, int height, PercentValue minWidth, PercentValue minHeight, PercentValue maxWidth, PercentValue maxHeight) {
            this.width = width;
            this.height = height;
            this.maxWidth = maxWidth;
            this.minWidth = minWidth;
            this.maxHeight = maxHeight;
            this.minHeight = minHeight;
        }

        static PercentValue getMaxHeight(PercentViewPagerLayoutParams percentViewPagerLayoutParams) {
            return percentViewPagerLayoutParams.maxHeight;
        }

        static PercentValue getMaxWidth(PercentViewPagerLayoutParams percentViewPagerLayoutParams) {
            return percentViewPagerLayoutParams.maxWidth;
        }

        static PercentValue getMinHeight(PercentViewPagerLayoutParams percentViewPagerLayoutParams) {
            return percentViewPagerLayoutParams.minHeight;
        }

        static PercentValue getMinWidth(PercentViewPagerLayoutParams percentViewPagerLayoutParams) {
            return percentViewPagerLayoutParams.minWidth;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Created lazily only when no info came from XML attributes; info parsed there skips
            // the min/max clamp.
            if (this.percentInfo == null) {
                this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams layoutParams, int widthHint, int heightHint) {
                        // Limits are applied after super has set the sizes from the percentages,
                        // min before max, so a max below the min wins.
                        super.fillLayoutParams(layoutParams, widthHint, heightHint);
                        // Clamp the computed size to the optional min/max limits
                        if (PercentViewPagerLayoutParams.getMinHeight(PercentViewPagerLayoutParams.this) != null) {
                            int height = layoutParams.height;
                            PercentValue minHeight = null;
                            if (Integer.parseInt("0") == 0) {
                                minHeight = PercentViewPagerLayoutParams.getMinHeight(PercentViewPagerLayoutParams.this);
                            }
                            // The >= 0 test leaves negative layout constants such as MATCH_PARENT
                            // and WRAP_CONTENT untouched; only a real pixel size below the minimum
                            // is raised.
                            if (height >= 0 && height < minHeight.toPixels(heightHint)) {
                                layoutParams.height = PercentViewPagerLayoutParams.getMinHeight(PercentViewPagerLayoutParams.this).toPixels(heightHint);
                            }
                        }
                        // Same rule for width: for a width of 200 and a minimum whose toPixels
                        // gives 300, the width becomes 300, while a WRAP_CONTENT width stays as it
                        // is.
                        if (PercentViewPagerLayoutParams.getMinWidth(PercentViewPagerLayoutParams.this) != null && layoutParams.width >= 0 && layoutParams.width < PercentViewPagerLayoutParams.getMinWidth(PercentViewPagerLayoutParams.this).toPixels(widthHint)) {
                            layoutParams.width = PercentViewPagerLayoutParams.getMinWidth(PercentViewPagerLayoutParams.this).toPixels(widthHint);
                        }
                        if (PercentViewPagerLayoutParams.getMaxHeight(PercentViewPagerLayoutParams.this) != null) {
                            int height = layoutParams.height;
                            PercentValue maxHeight = null;
                            if (Integer.parseInt("0") == 0) {
                                maxHeight = PercentViewPagerLayoutParams.getMaxHeight(PercentViewPagerLayoutParams.this);
                            }
                            // The max checks have no >= 0 test; a size above the limit's toPixels
                            // value is lowered to it.
                            if (height > maxHeight.toPixels(heightHint)) {
                                layoutParams.height = PercentViewPagerLayoutParams.getMaxHeight(PercentViewPagerLayoutParams.this).toPixels(heightHint);
                            }
                        }
                        if (PercentViewPagerLayoutParams.getMaxWidth(PercentViewPagerLayoutParams.this) != null) {
                            int width = layoutParams.width;
                            PercentValue maxWidth = null;
                            if (Integer.parseInt("0") == 0) {
                                maxWidth = PercentViewPagerLayoutParams.getMaxWidth(PercentViewPagerLayoutParams.this);
                            }
                            if (width > maxWidth.toPixels(widthHint)) {
                                layoutParams.width = PercentViewPagerLayoutParams.getMaxWidth(PercentViewPagerLayoutParams.this).toPixels(widthHint);
                            }
                        }
                    }
                };
            }
            return this.percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray typedArray, int widthAttr, int heightAttr) {
            // Lets the helper read the base width and height instead of ViewPager's default
            // parsing.
            PercentLayoutHelper.fetchWidthAndHeight(this, typedArray, widthAttr, heightAttr);
        }

        public PercentViewPagerLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            this.percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attributeSet);
        }
    }

    public PercentViewPager(Context context) {
        super(context);
    }

    @Override
    public PercentViewPagerLayoutParams generateLayoutParams(AttributeSet attributeSet) {
        // Inflated pages get these params, so the helper can find their percent info.
        return new PercentViewPagerLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clips the content to the rounded corners of the background shape
        if (getBackground() instanceof LayerDrawable) {
            Drawable background = getBackground();
            if (Integer.parseInt("0") == 0) {
                background = ((LayerDrawable) background).getDrawable(1);
            }
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            Path path = new Path();
            path.addRoundRect(new RectF(canvas.getClipBounds()), gradientDrawable.getCornerRadius(), gradientDrawable.getCornerRadius(), Path.Direction.CW);
            // The clip is set before super.onDraw, so the pager's own drawing stays inside the
            // rounded rectangle built from the current clip bounds.
            canvas.clipPath(path);
        } else if (getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) getBackground();
            Path path = new Path();
            path.addRoundRect(new RectF(canvas.getClipBounds()), gradientDrawable.getCornerRadius(), gradientDrawable.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // While paging is off, touches are neither intercepted nor handled, so swipes never change
        // the page and the events stay with the children or go back up the view tree.
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(motionEvent);
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (Integer.parseInt("0") != 0) {
            left = 1;
            top = 1;
            right = 1;
        }
        super.onLayout(changed, left, top, right, bottom);
        // Puts back the params that adjustChildren changed during onMeasure.
        this.percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PercentLayoutHelper helper = this.percentHelper;
        if (Integer.parseInt("0") == 0) {
            // The real measure specs are passed here, unlike PercentLinearLayout2, which passes
            // its grandparent's measured size.
            helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // True when the helper changed a too-small child's params; the second measure uses them.
        if (this.percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(motionEvent);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        // The flag is read on each touch event, so a change applies from the next event received.
        this.pagingEnabled = enabled;
    }
}
