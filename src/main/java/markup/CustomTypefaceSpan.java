/*
 * Applies a fixed Typeface to a span of text. The same steps run for measuring and for drawing, so
 * the measured widths match the drawn glyphs. Style bits that the paint's current typeface has but
 * the new one lacks are imitated, bold with fake bold text and italic with a skew.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public final class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    public CustomTypefaceSpan(Typeface newType) {
        super("");
        Intrinsics.checkNotNullParameter(newType, "newType");
        this.typeface = newType;
    }

    private final void applyTypeface(Paint paint, Typeface newTypeface) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
        // The result keeps the bits set in the old style but clear in the new one. An old
        // BOLD_ITALIC (3) with a NORMAL (0) typeface gives 3 & ~0 = 3, so both styles are faked;
        // an old BOLD with a BOLD typeface gives 0.
        int newFakeStyle = oldStyle & ((newTypeface.getStyle()) ^ -1);
        boolean isFakeBold = (newFakeStyle & Typeface.BOLD) != 0;
        if (isFakeBold) {
            paint.setFakeBoldText(true);
        }
        boolean isFakeItalic = (newFakeStyle & Typeface.ITALIC) != 0;
        if (isFakeItalic) {
            // A negative skew slants glyphs to the right, like italic.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(newTypeface);
    }

    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        applyTypeface(ds, this.typeface);
    }

    public void updateMeasureState(TextPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        applyTypeface(paint, this.typeface);
    }
}
