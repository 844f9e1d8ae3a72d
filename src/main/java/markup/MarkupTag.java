/*
 * Holds the state of one parsed tag: its fixed markers, the raw content between them, an optional
 * colour argument, the enclosing colour and the page component. parseText must run before
 * getRemainder or getLength mean anything, since remainder starts empty and getLength then counts
 * only the two markers. Subclasses supply create() for fresh instances and applySpan for the
 * styling, and the caller fills the setters before parsing.
 */
package markup;

import android.text.SpannableStringBuilder;

import com.quaridor.ccmd.ui.PageComponent;

import app.ui2.ColorValue;
import kotlin.Pair;

/**
 * Base of the markup tags. A tag is parsed from the text that starts at its open marker; the raw
 * content between its markers is kept as the remainder, whose inner tags LinkHelper parses when
 * it builds the text. applySpan styles what was appended to the builder from start on.
 */
public abstract class MarkupTag {
    private final String openMarker;
    private final String closeMarker;
    private String remainder = "";
    private ColorValue argument;
    private ColorValue parentColor;
    private PageComponent component;

    public MarkupTag(String openMarker, String closeMarker) {
        this.openMarker = openMarker;
        this.closeMarker = closeMarker;
    }

    public abstract MarkupTag create();

    public abstract void applySpan(int start, SpannableStringBuilder builder);

    public String openMarker() {
        return openMarker;
    }

    public String closeMarker() {
        return closeMarker;
    }

    /**
     * True when the input begins with this tag's open marker.
     */
    public boolean startsWithOpenMarker(String input) {
        return input.startsWith(openMarker);
    }

    /**
     * Reads the content up to the first close marker after the open marker.
     */
    public String parseText(String input) {
        // Callers pass text that begins with the open marker, so start lands just past it. The
        // content ends at the first close marker, so a tag of the same type nested inside is cut
        // short.
        int start = input.indexOf(openMarker) + openMarker.length();
        int end = input.indexOf(closeMarker, start);
        // With no close marker the content is empty, and getLength then covers only the two
        // markers.
        parseNested(end == -1 ? "" : input.substring(start, end));
        return getRemainder();
    }

    /**
     * Keeps the raw content; its inner tags are parsed when LinkHelper builds the text.
     */
    public void parseNested(String content) {
        // parseText routes through this public method, so a subclass can override it to read more
        // from the content.
        remainder = content;
    }

    public String getRemainder() {
        return remainder;
    }

    /**
     * Counts of open and close markers in the text.
     */
    public Pair<Integer, Integer> countMarkers(String text) {
        return new Pair<>(count(text, openMarker), count(text, closeMarker));
    }

    /**
     * Counts non-overlapping matches, because each search resumes after the previous match: "aa"
     * occurs twice in "aaaa" and once in "aaa".
     */
    private static int count(String text, String marker) {
        int n = 0;
        int i = text.indexOf(marker);
        while (i != -1) {
            n++;
            i = text.indexOf(marker, i + marker.length());
        }
        return n;
    }

    /**
     * Length of the source text the tag takes up.
     */
    public int getLength() {
        // Example: an open marker of 3 characters, remainder "hi" and a close marker of 1 give 6,
        // the stretch of source text the scanner skips.
        return openMarker.length() + remainder.length() + closeMarker.length();
    }

    public ColorValue getArgument() {
        return argument;
    }

    /**
     * Sets the value getArgument returns, which LinkHelper passes as the colour for this tag's
     * nested content.
     */
    public void addColor(ColorValue color) {
        argument = color;
    }

    /**
     * Colour of the enclosing colour tag, or null.
     */
    public ColorValue getParentColor() {
        return parentColor;
    }

    public void setParentColor(ColorValue color) {
        parentColor = color;
    }

    public PageComponent getComponent() {
        return component;
    }

    public void setComponent(PageComponent component) {
        this.component = component;
    }
}
