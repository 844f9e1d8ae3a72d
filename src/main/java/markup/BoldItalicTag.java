package markup;

import kotlin.jvm.internal.Intrinsics;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public final class BoldItalicTag extends MarkupTag {
    public BoldItalicTag() {
        super("(***)", "(***)");
    }

    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // StyleSpan 1 is bold and 2 is italic. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text
        // inserted later at either edge stays unstyled.
        builder.setSpan(new StyleSpan(1), start, builder.length(), 33);
        builder.setSpan(new StyleSpan(2), start, builder.length(), 33);
    }

    public MarkupTag create() {
        return new BoldItalicTag();
    }
}
