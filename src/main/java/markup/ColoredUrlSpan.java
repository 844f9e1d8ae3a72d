/*
 * A URL span that draws its link with a color given at construction.
 */
package markup;

import kotlin.jvm.internal.Intrinsics;

import android.text.TextPaint;
import android.text.style.URLSpan;

public final class ColoredUrlSpan extends URLSpan {

    private int linkColor;

    public ColoredUrlSpan(String url) {
        super(url);
        Intrinsics.checkNotNullParameter(url, "url");
    }

    public ColoredUrlSpan(String url, int linkColor) {
        this(url);

        Intrinsics.checkNotNullParameter(url, "url");
        this.linkColor = linkColor;
    }

    public void updateDrawState(TextPaint drawState) {
        Intrinsics.checkNotNullParameter(drawState, "drawState");

        // This is set before super.updateDrawState, which colors the text from
        // drawState.linkColor. The one-argument constructor leaves linkColor at 0.
        drawState.linkColor = this.linkColor;
        super.updateDrawState(drawState);
    }
}
