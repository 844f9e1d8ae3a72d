package markup;

import app.util.t_2;

import app.ui2.ColorValue;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import i8.m_2;

import o7.s_2;

public final class ColorTag extends MarkupTag {
    /**
     * Length of the colour code, read by totalLength. An empty code leaves the previous value,
     * which is 0 on a fresh tag.
     */
    private int textLength;

    public ColorTag() {
        super("(#C ", "(#C)");
    }

    public void applySpan(int start, SpannableStringBuilder builder) {
        t_2.f(builder, "builder");
        int color = (getArgument()).getValue().intValue();
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), 33);
    }

    public String transform(String input) {
        String input2 = input;
        t_2.f(input, "input");
        int openTagIndex = m_2.X(input2, getOpenTag(), 0, true);
        int endTagIndex = m_2.X(input2, ")", 0, true);
        int lineCloseIndex = m_2.e0(input2, getCloseTag(), input.length(), true);
        String substring;
        // Text runs from just past the first ")" up to lineCloseIndex. A result of -1 leaves the
        // text empty.
        if (lineCloseIndex == -1) {
            substring = "";
        } else {
            substring = input.substring(endTagIndex + 1, lineCloseIndex);
        }
        setText(substring);
        s_2 bounds = findTagBounds(getText());
        // When both bounds are equal and positive and the open tag comes after the close tag in
        // the text, the text is cut at the first close tag instead.
        if (((Number)bounds.c()).intValue() == ((Number)bounds.d()).intValue() && ((Number)bounds.c()).intValue() > 0 && m_2.X(getText(), getOpenTag(), 0, true) > m_2.X(getText(), getCloseTag(), 0, true)) {
            setText(m_2.X(input, getCloseTag(), 0, true) != -1 ? input.substring(endTagIndex + 1, m_2.X(input, getCloseTag(), 0, true)) : "");
        }
        // The code sits between the open tag and the first ")". For "(#C red)x(#C)" that is
        // substring(4, 7), "red".
        String colorCode = input.substring(openTagIndex + getOpenTag().length(), endTagIndex);
            if (!TextUtils.isEmpty(colorCode)) {
                textLength = colorCode.length();
            } else {
                colorCode = "Black";
            }
        ColorValue cv = new ColorValue(m_2.X0(colorCode).toString(), "Black");
        addColor(cv);
        return getText();
    }

    public MarkupTag copy() {
        return new ColorTag();
    }

    /**
     * For "(#C red)x(#C)": 4+1+4+3+1 = 13, where the +1 is the ")" after the code.
     */
    public int totalLength() {
        return getOpenTag().length() + getText().length() + getCloseTag().length() + textLength + 1;
    }
}
