/*
 * Marks text between two "(**)" strings as bold, and create returns a new BoldTag on each call.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class BoldTag extends MarkupTag {
    public BoldTag() {
        super("(**)", "(**)");
    }

    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // The span ends at the builder's length at call time, so it covers only text already
        // appended.
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public MarkupTag create() {
        return new BoldTag();
    }
}
