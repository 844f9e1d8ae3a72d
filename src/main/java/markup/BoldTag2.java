package markup;

import app.util.Checks;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import text.TextUtils2;

/**
 * The same "(*)" sequence serves as both the open and the close marker.
 */
public final class BoldTag2 extends MarkupTag {
    public BoldTag2() {
        super(Integer.parseInt("0") != 0 ? null : "(*)", "(*)");
    }

    @Override
    public MarkupTag create() {
        return new BoldTag2();
    }

    @Override
    public void applySpan(int start, SpannableStringBuilder builder) {
        Checks.checkNotNullParameter(builder, "builder");
        builder.setSpan(new StyleSpan(Typeface.ITALIC), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean hasBoldMarker(String input) {
        Checks.checkNotNullParameter(input, "input");
        // The result is true only when the input begins with the open marker.
        int index = TextUtils2.indexOfDefault(Integer.parseInt("0") != 0 ? null : input, Integer.parseInt("0") != 0 ? null : openMarker(), 0, false, 6, (Object) null);
        if (index == 0) {
            int next = index + 1;
            if (next < input.length() && input.charAt(next) != '*') {
                return true;
            }
        }
        return index == 0;
    }
}
