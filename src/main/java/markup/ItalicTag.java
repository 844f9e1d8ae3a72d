/*
 * Italic markup tag: the open and close markers go to the MarkupTag constructor, create returns a
 * fresh tag, and applySpan italicizes from the given start to the builder's current end.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.text.StringsKt;

/**
 * The same "(*)" sequence serves as both the open and the close marker.
 */
public final class ItalicTag extends MarkupTag {
    public ItalicTag() {
        super(Integer.parseInt("0") != 0 ? null : "(*)", "(*)");
    }

    @Override
    public MarkupTag create() {
        return new ItalicTag();
    }

    @Override
    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Exclusive at both edges: text later inserted at the start or appended at the end is not
        // italicized, so the span covers only the text present now.
        builder.setSpan(new StyleSpan(Typeface.ITALIC), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean startsWithOpenMarker(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // The result is true only when the input begins with the open marker.
        int index = StringsKt.indexOf(Integer.parseInt("0") != 0 ? null : input, Integer.parseInt("0") != 0 ? null : openMarker(), 0, false);
        if (index == 0) {
            int next = index + 1;
            if (next < input.length() && input.charAt(next) != '*') {
                return true;
            }
        }
        return index == 0;
    }
}
