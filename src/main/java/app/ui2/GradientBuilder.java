/*
 * Turns a spec such as "#FF0000,blue|T-B" into a GradientDrawable. parseColors splits off the
 * orientation after "|" and converts each comma-separated color through ColorValue, with
 * transparent as the fallback; build then applies the colors. A spec made only of separators
 * yields a single transparent color.
 */
package app.ui2;

import android.graphics.drawable.GradientDrawable;

public class GradientBuilder {
	private int[] colors;
	private GradientDrawable.Orientation orientation;
	private int center;

	public GradientBuilder(String colors) {
		parseColors(colors);
	}

	private void parseOrientation(String value) {
		switch (value.toUpperCase()) {
		case "L-R":
			orientation = GradientDrawable.Orientation.LEFT_RIGHT;
			break;
		case "T-B":
			orientation = GradientDrawable.Orientation.TOP_BOTTOM;
			break;
		case "LB-RT":
			orientation = GradientDrawable.Orientation.BL_TR;
			break;
		case "LT-RB":
			orientation = GradientDrawable.Orientation.TL_BR;
			break;
		// Leaves orientation at the LEFT_RIGHT value set by parseColors.
		case "CENTER":
			// radial gradient type
			center = 1;
			break;
		default:
			orientation = GradientDrawable.Orientation.LEFT_RIGHT;
			break;
		}
	}

	// format: "color1,color2,...|orientation"
	public void parseColors(String value) {
		this.center = 0;
		this.orientation = GradientDrawable.Orientation.LEFT_RIGHT;

		// A spec made only of separators, such as "|", splits into an empty array, so ok stays
		// false.
		String[] arr = value.split("\\|");
		boolean ok = false;

		if (arr.length >= 1) {
			value = arr[0];

			if (arr.length > 1) {
				String o = arr[1].trim();
				this.parseOrientation(o);
			}

			arr = value.split(",");
			if (arr.length > 0) {
				this.colors = new int[arr.length];

				for (int i = 0; i < arr.length; ++i) {
					String c = arr[i].trim();
					// Blank or unknown entries become transparent and are reported by ColorValue.
					this.colors[i] = new ColorValue(c, "Transparent").getValue();
				}

				ok = true;
			}
		}

		if (!ok) {
			this.colors = new int[1];
			this.colors[0] = 0;
		}

	}

	public int getFirstColor() {
		return colors[0];
	}

	public GradientDrawable build() {
		GradientDrawable gd = new GradientDrawable();
		int[] colors = this.colors;
		// A single color is set as a solid fill instead of a one-entry gradient.
		if (colors.length > 1) {
			gd.setColors(colors);
		} else {
			gd.setColor(colors[0]);
		}
		gd.setGradientType(center);
		gd.setOrientation(orientation);
		return gd;
	}
}
