/*
 * Parses a font markup block that opens with "(#F ", carries a space-separated parameter list
 * ending at the first ')', and closes with "(#F)", then styles the span built from it. parseText
 * must run first: it fills text (font name), sizer (size) and contentLength, which applySpan and
 * getLength then read. applySpan adds a typeface span and then a size span, each from start to the
 * builder's end, and each step prints and swallows its own errors.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.Pair;
import app.ui.FontLoader;
import app.ui2.PercentValue;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class FontTag extends MarkupTag {

    /**
     * Length of the parameter text between the open marker and its ')', for example 11 for "Roboto
     * 120%", counted back in by getLength.
     */
    private int contentLength;
    private String text;
    /**
     * Matches a whole string only if it holds at least one digit, so "120%" or "12" count as a
     * size while "Roboto" does not.
     */
    private final Regex digitPattern = new Regex("(.)*(\\d)(.)*");
    /**
     * Stays null unless parseText found a parameter with a digit, in which case applySpan skips
     * the size step.
     */
    private PercentValue sizer;

    public FontTag() {
        super("(#F ", "(#F)");
    }

    @Override
    public MarkupTag create() {
        return new FontTag();
    }

    /**
     * Uses the typeface whose upper-cased name equals text in FontLoader.typefaces, falling back
     * to the "OPENSANS-REGULAR" entry when that name is not in the map.
     */
    private void applyTypeface(int start, SpannableStringBuilder builder) {
        try {
            // Try to load custom typeface
            Map<String, Typeface> map = FontLoader.typefaces;
            Typeface tf;
            Object obj = Integer.parseInt("0") != 0 ? null : map.get("OPENSANS-REGULAR");
            tf = (Typeface) obj;
            String text1 = Integer.parseInt("0") != 0 ? null : text;
            Intrinsics.checkNotNull(text1);
            String upperName = text1.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(upperName, "this as java.lang.String).toUpperCase()");
            if (map.get(upperName) != null) {
                // If the specified custom font is found, use it
                String text2 = Integer.parseInt("0") != 0 ? null : text;
                Intrinsics.checkNotNull(text2);
                String upperName2 = text2.toUpperCase();
                Intrinsics.checkNotNullExpressionValue(upperName2, "this as java.lang.String).toUpperCase()");
                tf = map.get(upperName2);
            }
            // Throws if neither the named font nor the fallback is loaded, which the catch below
            // turns into a printed trace and no typeface span.
            Intrinsics.checkNotNull(tf);
            builder.setSpan(
                    new CustomTypefaceSpan(tf),
                    start,
                    builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The width passed to sizer.toPixels is 100 by default or the component's "width" parameter
     * when that is non-empty.
     */
    private void applySize(int start, SpannableStringBuilder builder) {
        try {
            // Width is 100 unless the component gives one
            int width = 100;
            if (getComponent() != null) {
                if (!TextUtils.isEmpty(getComponent().getParam(Integer.parseInt("0") != 0 ? null : "width"))) {
                    String property = getComponent().getParam(Integer.parseInt("0") != 0 ? null : "width");
                    Intrinsics.checkNotNullExpressionValue(property, "getProperty(...)");
                    // A non-numeric width throws NumberFormatException here, so no size span is
                    // added.
                    width = Integer.parseInt(property);
                }
            }
            Intrinsics.checkNotNull(sizer);
            int sizeInPixels = sizer.toPixels(width);
            builder.setSpan(
                    Integer.parseInt("0") != 0 ? null : new AbsoluteSizeSpan(sizeInPixels),
                    start,
                    builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Typeface goes on before size, and either step is skipped when its parameter was not parsed.
     */
    @Override
    public void applySpan(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        if (!TextUtils.isEmpty(text)) {
            // Apply specified font
            applyTypeface(start, builder);
        }
        if (sizer != null) {
            // Apply specified text size if defined
            applySize(start, builder);
        }
    }

    /**
     * For "(#F Roboto 120%)hello(#F)" with a remainder of "hello": 4 + 5 + 4 + 11 + 1 = 25, the
     * full input length; the final 1 is the ')' ending the parameters.
     */
    @Override
    public int getLength() {
        return Integer.parseInt("0") != 0 ? 1 : super.openMarker().length() + getRemainder().length()
                + super.closeMarker().length() + contentLength + 1;
    }

    @Override
    public String parseText(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // Both markers are searched ignoring case, so "(#f " also matches.
        int startIndex = StringsKt.indexOf(input, openMarker(), 0, true);
        // End of the parameter list
        int closeIndex = StringsKt.indexOf(input, ")", 0, true);
        int endIndex = StringsKt.lastIndexOf(input, closeMarker(), input.length(), true);

        String content;
        // Without a close marker there is no content to parse for nested tags.
        if (endIndex == -1) {
            content = "";
        } else {
            // For "(#F Roboto 120%)hello(#F)", closeIndex is 15 and endIndex 21, giving "hello".
            content = input.substring(closeIndex + 1, endIndex);
            Intrinsics.checkNotNullExpressionValue(content, "this as java.lang.String…ing(startIndex, endIndex)");
        }

        // Find nested markups, if any, and parse them (eg #F #P ...)#P)#F
        parseNested(content);
        Pair startedClosed = countMarkers(super.getRemainder());
        // When the remainder has as many open as close markers, at least one each, and its first
        // close comes before its first open, the last close marker was too far out, so content is
        // parsed again up to the first close marker.
        if (((Number) startedClosed.getFirst()).intValue() == ((Number) startedClosed.getSecond()).intValue() &&
                ((Number) startedClosed.getFirst()).intValue() > 0) {
            if (StringsKt.indexOf(super.getRemainder(), openMarker(), 0, true) >
                    StringsKt.indexOf(super.getRemainder(), closeMarker(), 0, true)) {
                // The content ends at the first close marker instead
                int firstCloseIndex = StringsKt.indexOf(input, closeMarker(), 0, true);
                String innerContent;
                if (firstCloseIndex == -1) {
                    innerContent = "";
                } else {
                    innerContent = input.substring(closeIndex + 1, firstCloseIndex);
                    Intrinsics.checkNotNullExpressionValue(innerContent, "this as java.lang.String…ing(startIndex, endIndex)");
                }
                parseNested(innerContent);
            }
        }

        // For the example above this is "Roboto 120%"; if params is empty, contentLength keeps its
        // earlier value.
        String params = input.substring(startIndex + openMarker().length(), closeIndex);
        Intrinsics.checkNotNullExpressionValue(params, "this as java.lang.String…ing(startIndex, endIndex)");
        if (!TextUtils.isEmpty(params)) {
            contentLength = params.length();
        }

        // Split the parameters on whitespace and drop trailing empty parts
        String trimmed = StringsKt.trim(params).toString();
        List<String> split = new Regex("\\s").split(trimmed, 0);
        List<String> partList = null;
        if (!split.isEmpty()) {
            // Walks back from the end to the last non-empty part and keeps everything up to it, so
            // trailing empty parts are dropped; if all parts are empty the list ends up empty.
            ListIterator<String> iterator = split.listIterator(split.size());
            while (iterator.hasPrevious()) {
                String part = iterator.previous();
                if (part.length() != 0) {
                    partList = CollectionsKt.take(split, iterator.nextIndex() + 1);
                    break;
                }
            }
        }
        if (partList == null) {
            partList = CollectionsKt.emptyList();
        }
        String[] parts = partList.toArray(new String[0]);

        // A parameter containing a digit is the size, any other is the font name
        String sizeText = "";
        // Only the first two parts are read; if both hold a digit, or neither does, the second
        // overrides the first.
        if (parts.length != 0) {
            String first = StringsKt.trim((String) ArraysKt.first(parts)).toString();
            if (digitPattern.matches(first)) {
                sizeText = first;
            } else {
                text = first;
            }
            if (parts.length > 1) {
                String second = StringsKt.trim(parts[1]).toString();
                if (digitPattern.matches(second)) {
                    sizeText = second;
                } else {
                    text = second;
                }
            }
        }
        if (sizeText.length() > 0) {
            sizer = new PercentValue(sizeText);
        }
        // The parsed text comes back through getRemainder, the same value getLength counts.
        return super.getRemainder();
    }
}
