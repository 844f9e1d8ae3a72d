package markup;

import kotlin.jvm.internal.Intrinsics;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class BoldTag extends MarkupTag {
    public BoldTag() {
        super("(**)", "(**)");
    }

    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Bold runs from start to the builder's current end, with SPAN_EXCLUSIVE_EXCLUSIVE.
        builder.setSpan(new StyleSpan(1), start, builder.length(), 33);
    }

    public MarkupTag create() {
        return new BoldTag();
    }
}
