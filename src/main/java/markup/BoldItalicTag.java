/*
 * Styles a marked run of text both bold and italic; the same "(***)" string opens and closes it,
 * and create returns a new BoldItalicTag on each call.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public final class BoldItalicTag extends MarkupTag {
    public BoldItalicTag() {
        super("(***)", "(***)");
    }

    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Text inserted later at either edge stays unstyled.
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A second span adds italic over the same range, so both styles cover start up to the
        // builder's length at call time.
        builder.setSpan(new StyleSpan(Typeface.ITALIC), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public MarkupTag create() {
        return new BoldItalicTag();
    }
}
