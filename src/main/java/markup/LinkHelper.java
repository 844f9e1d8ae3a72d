/*
 * Converts marked-up text into a SpannableString by scanning it left to right, matching a tag's
 * open marker at each position and recursing into that tag's raw content. Companion holds the
 * entry points as one shared instance, and TAGS holds prototype tags whose create() gives a fresh
 * tag for each match. Colour flows down the recursion: the tag's own colour argument, or else the
 * enclosing one, goes to the nested build. The tag styles its range only after its nested content
 * has been appended.
 */
package markup;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.quaridor.ccmd.ui.PageComponent;

import app.ui2.ColorValue;

/**
 * Turns markup text ("(***)", "(**)", "(*)", "(#C color)", "(#F font size)", "[text](url)") into
 * styled text.
 */
public final class LinkHelper {
    public static final Companion Companion = new Companion();

    /**
     * Order matters where one open marker begins with another: findTag takes the first tag in this
     * order whose open marker starts the text.
     */
    private static final MarkupTag[] TAGS = {
            new BoldItalicTag(), new BoldTag(), new ItalicTag(), new ColorTag(), new FontTag(), new LinkTag()
    };

    private LinkHelper() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Checks only the first occurrence of each open marker and whether a close marker follows
         * it, so the result can differ from what build actually styles.
         */
        public boolean containsLinks(String text) {
            if (text == null) {
                return false;
            }
            for (MarkupTag tag : TAGS) {
                int open = text.indexOf(tag.openMarker());
                if (open != -1 && text.indexOf(tag.closeMarker(), open + tag.openMarker().length()) != -1) {
                    return true;
                }
            }
            return false;
        }

        public SpannableString buildLinkedText(String text, PageComponent component) {
            return new SpannableString(build(text, component, null));
        }

        private SpannableStringBuilder build(String text, PageComponent component, ColorValue parentColor) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int i = 0;
            while (i < text.length()) {
                String rest = text.substring(i);
                MarkupTag tag = findTag(rest);
                int length = 0;
                if (tag != null) {
                    // Component and enclosing colour are set on the fresh instance before parsing,
                    // so applySpan later sees the values for this match only.
                    tag.setComponent(component);
                    tag.setParentColor(parentColor);
                    try {
                        tag.parseText(rest);
                        length = tag.getLength();
                    } catch (RuntimeException e) {
                        length = 0;
                    }
                }
                if (length <= 0 || length > rest.length()) {
                    // Not a complete tag: the character is plain text.
                    builder.append(text.charAt(i));
                    i++;
                    continue;
                }
                int start = builder.length();
                // The tag's own colour wins for nested content; otherwise the enclosing colour
                // passes on, so a tag inside a colour tag keeps that colour.
                ColorValue color = tag.getArgument() != null ? tag.getArgument() : parentColor;
                builder.append(build(tag.getRemainder(), component, color));
                // Appending the nested result first and then calling applySpan with the earlier
                // builder length lets the tag style exactly the range its content filled.
                tag.applySpan(start, builder);
                // Skips the whole tag in the source: with an open marker of 3 characters, content
                // "hi" and a close marker of 1, i advances by 6.
                i += length;
            }
            return builder;
        }

        private MarkupTag findTag(String text) {
            for (MarkupTag tag : TAGS) {
                if (tag.startsWithOpenMarker(text)) {
                    // Once an open marker matches, later tags are not tried, even when this one
                    // has no close marker and null comes back.
                    int close = text.indexOf(tag.closeMarker(), tag.openMarker().length());
                    return close == -1 ? null : tag.create();
                }
            }
            return null;
        }
    }
}
