/*
 * Layout params for PercentFrameLayout that add optional minimum and maximum width and height as
 * PercentValue bounds. The first call to getPercentLayoutInfo creates a PercentLayoutInfo and
 * caches it. Its fillLayoutParams lets the library compute the percent size, then clamps width and
 * height against those bounds, each turned into pixels from the parent size.
 */
package app.ui;

import android.content.res.TypedArray;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import app.ui2.PercentValue;

public class PercentFrameLayoutParams extends PercentFrameLayout.LayoutParams {

    private PercentLayoutHelper.PercentLayoutInfo layoutInfo;
    private PercentValue maxWidth;
    private PercentValue minHeight;
    private PercentValue maxHeight;
    private PercentValue minWidth;


    public PercentFrameLayoutParams(int width, int height, PercentValue minWidth, PercentValue minHeight, PercentValue maxWidth, PercentValue maxHeight)
    {
        super(width, height);

        this.maxWidth = maxWidth;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
    }

    /**
     * Static accessors are read by the anonymous PercentLayoutInfo, passing the enclosing instance
     * explicitly.
     */
    static PercentValue getMaxHeight(PercentFrameLayoutParams params){
        return params.maxHeight;
    }

    static PercentValue getMaxWidth(PercentFrameLayoutParams params){
        return params.maxWidth;
    }

    static PercentValue getMinWidth(PercentFrameLayoutParams params){
        return params.minWidth;
    }

    static PercentValue getMinHeight(PercentFrameLayoutParams params){
        return params.minHeight;
    }

    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {

        // Created once and reused on later layout passes.
        if(this.layoutInfo == null) {
            this.layoutInfo = new PercentLayoutHelper.PercentLayoutInfo() {

                // Clamps the computed size to the optional lower and upper bounds
                @Override
                public void fillLayoutParams(android.view.ViewGroup.LayoutParams lp, int pw, int ph) {

                    super.fillLayoutParams(lp, pw, ph);

                    // Minimums apply only to non-negative sizes, so MATCH_PARENT (-1) and
                    // WRAP_CONTENT (-2) are never raised to the minimum.
                    if ( getMinHeight(PercentFrameLayoutParams.this) != null && lp.height >= 0 && lp.height < getMinHeight(PercentFrameLayoutParams.this).toPixels(ph))
                    {
                        lp.height = getMinHeight(PercentFrameLayoutParams.this).toPixels(ph);
                    }

                    if ( getMinWidth(PercentFrameLayoutParams.this) != null && lp.width >= 0 && lp.width < getMinWidth(PercentFrameLayoutParams.this).toPixels(pw))
                    {
                        lp.width = getMinWidth(PercentFrameLayoutParams.this).toPixels(pw);
                    }


                    // Maximums are checked after minimums, so the maximum wins when bounds
                    // conflict. Example: pw 1000, width 200, minWidth gives 300 pixels and
                    // maxWidth gives 250, so the width first becomes 300 and then 250.
                    if ( getMaxHeight(PercentFrameLayoutParams.this) != null && lp.height > getMaxHeight(PercentFrameLayoutParams.this).toPixels(ph))
                    {
                        lp.height = getMaxHeight(PercentFrameLayoutParams.this).toPixels(ph);
                    }

                    if ( getMaxWidth(PercentFrameLayoutParams.this) != null && lp.width > getMaxWidth(PercentFrameLayoutParams.this).toPixels(pw))
                    {
                        lp.width = getMaxWidth(PercentFrameLayoutParams.this).toPixels(pw);
                    }
                }
            };
        }
        return this.layoutInfo;
    }

    @Override
    protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
        // Reads layout_width and layout_height through the percent library helper, which does not
        // throw when either attribute is missing.
        PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
    }
}
