package markup;

import app.util.t_2;

import android.text.TextPaint;
import android.text.style.URLSpan;

public final class ColoredUrlSpan extends URLSpan {

    /**
     * Remains 0 when built with the one-argument constructor.
     */
    private int linkColor;

    public ColoredUrlSpan(String url) {
        super(url);
        t_2.f(url, "url");
    }

    public ColoredUrlSpan(String url, int linkColor) {
        this(url);

        t_2.f(url, "url");
        this.linkColor = linkColor;
    }

    public void updateDrawState(TextPaint drawState) {
        t_2.f(drawState, "drawState");

        // Must be set before super.updateDrawState, which colours the link from
        // drawState.linkColor.
        drawState.linkColor = this.linkColor;
        super.updateDrawState(drawState);
    }
}
