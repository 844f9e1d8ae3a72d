/*
 * Parses a link written as "[text](address)", using "[" as the open marker and "](" as the close
 * marker, and marks the built text as a clickable URL span. parseText fills url and the nested
 * text that getLength and applySpan rely on. applySpan uses the parent's colour when it has a
 * non-zero value, otherwise a plain URLSpan.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class LinkTag extends MarkupTag {

    /**
     * The address between "](" and the ending ')', set by parseText.
     */
    private String url = "";

    public LinkTag() {
        super("[", "](");
    }

    @Override
    public MarkupTag create() {
        return new LinkTag();
    }

    @Override
    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // A null or zero parent colour value falls through to an uncoloured URLSpan.
        if (getParentColor() != null) {
            Integer number = getParentColor().getValue();
            if ((number != null && number != 0)) {
                builder.setSpan(
                        new ColoredUrlSpan(url, number),
                        start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return;
            }
        }
        builder.setSpan(new URLSpan(url), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    @Override
    public String parseText(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // Unlike FontTag, markers here are matched case-sensitively.
        int startIndex = StringsKt.indexOf(input, openMarker(), 0, false);
        String rest = input.substring(openMarker().length() + startIndex);
        Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
        // By default the text runs to the last "](" and the address to the last ')', so inner
        // links stay inside the text.
        int index = rest.lastIndexOf(closeMarker());
        int closingIndex = rest.lastIndexOf(")");
        String substring;
        if (index == -1) {
            substring = "";
        } else {
            // For "[go](a/b)", startIndex is 0, rest is "go](a/b)" and index is 2, giving "go".
            substring = input.substring(openMarker().length() + startIndex,
                    index + openMarker().length());
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
        }
        parseNested(substring);
        Pair counts = countMarkers(getRemainder());

        // Equal, non-zero marker counts in the remainder mean the last "](" belonged to a nested
        // link, so the first "](" and first ')' are used instead.
        if (((Number) counts.getFirst()).intValue() == ((Number) counts.getSecond()).intValue()
                && ((Number) counts.getFirst()).intValue() > 0) {
            // Nested links: the text ends at the first close marker
            index = StringsKt.indexOf(rest, closeMarker(), 0, false);
            closingIndex = StringsKt.indexOf(rest, ")", 0, false);
            String nested = "";
            if (index != -1) {
                nested = input.substring(startIndex + openMarker().length(), openMarker().length() + index);
                Intrinsics.checkNotNullExpressionValue(nested, "this as java.lang.String…ing(startIndex, endIndex)");
            }
            parseNested(nested);
        }
        // Skip the close marker to reach the address
        index += 2;
        // Continuing the example, index becomes 4 and closingIndex is 7, so url is "a/b".
        String substring2 = rest.substring(index, closingIndex);
        Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String…ing(startIndex, endIndex)");
        url = substring2;
        return getRemainder();

    }

    @Override
    public int getLength() {
        // For "[go](a/b)": 1 + 2 + 2 + 3 + 1 = 9, the full input length, with the final 1 for the
        // closing ')'.
        int length = openMarker().length() + getRemainder().length() + closeMarker().length() + (Integer.parseInt("0") != 0 ? 1 : url.length()) + 1;
        return length;
    }
}
