/*
 * Handles a color tag: "(#C ", a color code and ")" open it, and "(#C)" closes it. parseText
 * splits off the code and the body, passes the body to the inherited parseNested, hands a
 * ColorValue built from the trimmed code to addColor, and returns getRemainder(). applySpan colors
 * from start to the builder's end with the int value of getArgument().
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import app.ui2.ColorValue;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class ColorTag extends MarkupTag {
    private int textLength;

    public ColorTag() {
        super("(#C ", "(#C)");
    }

    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        int color = (getArgument()).getValue().intValue();
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public String parseText(String input) {
        String input2 = input;
        Intrinsics.checkNotNullParameter(input, "input");
        int openTagIndex = StringsKt.indexOf(input2, openMarker(), 0, true);
        // All searches ignore case. The first ')' anywhere in input ends the color code, and the
        // last "(#C)" ends the body.
        int endTagIndex = StringsKt.indexOf(input2, ")", 0, true);
        int lineCloseIndex = StringsKt.lastIndexOf(input2, closeMarker(), input.length(), true);
        String substring;
        if (lineCloseIndex == -1) {
            substring = "";
        } else {
            // For "(#C Red)hello(#C)", endTagIndex is 7 and lineCloseIndex is 13, so the body is
            // "hello"; with no "(#C)" at all the body is empty.
            substring = input.substring(endTagIndex + 1, lineCloseIndex);
        }
        parseNested(substring);
        Pair bounds = countMarkers(getRemainder());
        // If the remainder holds equal, non-zero marker counts and its first open marker comes
        // after its first close marker, the body is parsed again, this time ending at the first
        // "(#C)" in input.
        if (((Number)bounds.getFirst()).intValue() == ((Number)bounds.getSecond()).intValue() && ((Number)bounds.getFirst()).intValue() > 0 && StringsKt.indexOf(getRemainder(), openMarker(), 0, true) > StringsKt.indexOf(getRemainder(), closeMarker(), 0, true)) {
            parseNested(StringsKt.indexOf(input, closeMarker(), 0, true) != -1 ? input.substring(endTagIndex + 1, StringsKt.indexOf(input, closeMarker(), 0, true)) : "");
        }
        String colorCode = input.substring(openTagIndex + openMarker().length(), endTagIndex);
            // In the example colorCode is "Red", so textLength becomes 3. An empty code leaves
            // textLength as it was and falls back to "Black".
            if (!TextUtils.isEmpty(colorCode)) {
                textLength = colorCode.length();
            } else {
                colorCode = "Black";
            }
        ColorValue cv = new ColorValue(StringsKt.trim((CharSequence) colorCode).toString(), "Black");
        addColor(cv);
        return getRemainder();
    }

    public MarkupTag create() {
        return new ColorTag();
    }

    public int getLength() {
        // The +1 counts the ')' after the color code. With the example and a remainder of "hello",
        // 4 + 5 + 4 + 3 + 1 = 17, the full input length.
        return openMarker().length() + getRemainder().length() + closeMarker().length() + textLength + 1;
    }
}
