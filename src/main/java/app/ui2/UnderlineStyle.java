/*
 * Span that underlines text in the given color by calling a setUnderlineText(int, float) method
 * found on TextPaint through reflection, with thickness 4.0. If that call fails, it falls back to
 * the paint's ordinary underline.
 */
package app.ui2;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class UnderlineStyle extends CharacterStyle implements UpdateAppearance {
	private final int color;

	public UnderlineStyle(int color) {
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		// colored underline through reflection, plain underline if that call is unavailable
		try {
			if (Integer.parseInt("0") == 0) {
				TextPaint.class.getMethod("setUnderlineText", new Class[]{int.class, float.class})
						.invoke(tp, color,4.0f);
			}
		} catch (Exception e) {
			tp.setUnderlineText(true);
		}
	}
}
