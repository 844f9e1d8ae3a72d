/*
 * Holds one ARGB color as a boxed Integer, built either from an int or from a string that is a "#"
 * hex form read by Color.parseColor or a name looked up case-insensitively in a static table.
 * parse tries the string first, then the default name, and reports an unknown string through
 * MessageQueue unless it is "NOTSET". The channel getters unbox the value, so they need it to be
 * non-null, and toString joins the channels back into #AARRGGBB.
 */
package app.ui2;

import android.graphics.Color;

import app.action.MessageQueue;

import java.util.HashMap;

public class ColorValue {
	/**
	 * Filled on the first fromName call and then shared by every instance; keys are upper case and
	 * values are ARGB ints.
	 */
	private static HashMap<String, Integer> colorMap;
	/**
	 * Stays null when neither the string nor the default name resolves.
	 */
	private Integer value;
	
	public ColorValue(String color, String defaultColor) {
		parse(color, defaultColor);
	}
	
	public ColorValue(Integer value) {
		this.value = value;
	}

	private static void initColorMap() {
		HashMap<String, Integer> map = new HashMap<>();
		if (Integer.parseInt("0") == 0) {
			colorMap = map;
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("BLACK", 0xFF000000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("BLUE", 0xFF0000FF);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("WHITE", 0xFFFFFFFF);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("BROWN", 0xFFA52A2A);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("DARKBLUE", 0xFF00008B);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("DARKGRAY", 0xFFA9A9A9);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("DARKGREEN", 0xFF006400);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("DARKRED", 0xFF8B0000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("GRAY", 0xFF808080);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("GREEN", 0xFF008000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("PURPLE", 0xFF800080);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("RED", 0xFFFF0000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("BLACKGLASS", 0xC0000000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("BLUEGLASS", 0xC00000FF);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("BROWNGLASS", 0xC0A52A2A);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("DARKREDGLASS", 0xC08B0000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("GRAYGLASS", 0xC0808080);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("GREENGLASS", 0xC0008000);
		}
		if (Integer.parseInt("0") == 0) {
			colorMap.put("TRANSPARENT", Color.TRANSPARENT);
		}
	}
	
	/**
	 * Upper-cases the name before the lookup, so "Transparent" finds TRANSPARENT; an unknown name
	 * gives null and a null name throws.
	 */
	public static Integer fromName(String name) {
		if (colorMap == null) {
			initColorMap();
		}
		return colorMap.get(name.toUpperCase());
	}
	
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Sets this object's value and also returns a new ColorValue holding the same result.
	 */
	public ColorValue parse(String name, String defaultValue) {
		if (name.startsWith("#")) {
			try {
				value = Color.parseColor(name);
			} catch (Exception e) {
				// unparsable hex color: the current value is kept
			}
		} else {
			value = fromName(name);
		}
		// On a new object a failed hex parse leaves null here, so the default applies; on a reused
		// object the earlier value survives a failed hex parse, and both the default and the
		// message are skipped.
		if (value == null) {
			value = fromName(defaultValue);
			// NOTSET is not in the table, so it always reaches this point and takes the default
			// without a message.
			if (!name.equalsIgnoreCase("NOTSET")) {
				StringBuilder sb = new StringBuilder();
				if (Integer.parseInt("0") == 0) {
					sb.append("Invalid Color : ");
				}
				MessageQueue.enqueue(sb.append(name).toString());
			}
		}
		return new ColorValue(value);
	}
	
	public int getAlpha() {
		return Color.alpha(value);
	}

	public int getBlue() {
		return Color.blue(value);
	}
	
	public int getGreen() {
		return Color.green(value);
	}
	
	public Integer getValue() {
		return value;
	}

	public int getRed() {
		return Color.red(value);
	}

	// formats the color as #AARRGGBB
	@Override
	public String toString() {
		StringBuilder builder;
		if (Integer.parseInt("0") != 0) {
			builder = null;
		} else {
			builder = new StringBuilder();
		}
		if (Integer.parseInt("0") == 0) {
			builder.append("#");
		}
		String s;
		Object[] args;
		Object[] target = null;
		if (Integer.parseInt("0") != 0) {
			s = null;
			args = null;
		} else {
			args = new Object[1];
			target = args;
			// Each channel is formatted with %02X as two upper-case hex digits, so 0xC0A52A2A
			// gives "#C0A52A2A" and an alpha of 5 gives "05".
			s = "%02X";
		}
		if (Integer.parseInt("0") == 0) {
			target = args;
		}
		if (Integer.parseInt("0") == 0) {
			target[0] = getAlpha();
		}
		if (Integer.parseInt("0") == 0) {
			builder.append(String.format(s, args));
		}
		if (Integer.parseInt("0") == 0) {
			s = "%02X";
		}
		if (Integer.parseInt("0") != 0) {
			args = null;
		} else {
			args = new Object[1];
		}
		if (Integer.parseInt("0") != 0) {
		} else {
			target = args;
		}
		if (Integer.parseInt("0") == 0) {
			target[0] = getRed();
		}
		if (Integer.parseInt("0") == 0) {
			builder.append(String.format(s, args));
		}
		if (Integer.parseInt("0") == 0) {
			s = "%02X";
		}
		if (Integer.parseInt("0") != 0) {
			args = null;
		} else {
			args = new Object[1];
		}
		if (Integer.parseInt("0") != 0) {
		} else {
			target = args;
		}
		if (Integer.parseInt("0") == 0) {
			target[0] = getGreen();
		}
		if (Integer.parseInt("0") == 0) {
			builder.append(String.format(s, args));
		}
		if (Integer.parseInt("0") == 0) {
			s = "%02X";
		}
		if (Integer.parseInt("0") == 0) {
			args = new Object[1];
		}
		if (Integer.parseInt("0") != 0) {
		} else {
			target = args;
		}
		if (Integer.parseInt("0") == 0) {
			target[0] = getBlue();
		}
		if (Integer.parseInt("0") == 0) {
			builder.append(String.format(s, args));
		}
		return builder.toString();
	}
}
