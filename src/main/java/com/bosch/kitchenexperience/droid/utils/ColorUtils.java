/*
 * Builds ARGB color ints from strings accepted by Color.parseColor, either replacing the alpha or
 * keeping it.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.graphics.Color;

public class ColorUtils
{
	public static int parseColor(String color, double alpha)
	{
		// Alpha is clamped to 0..1, then scaled and truncated, so 0.5 gives 127 and 2.0 gives 255.
		int corrected_alpha = (int)(Math.max(Math.min(alpha, 1.0), 0.0) * 255);
		return parseColor(color, corrected_alpha);
	}

	public static int parseColor(String color, int alpha)
	{
		int opaque_color = Color.parseColor(color);
		return Color.argb(alpha, Color.red(opaque_color), Color.green(opaque_color), Color.blue(opaque_color));
	}

	public static int setColor(int existingColor, String color)
	{
		// Keeps the existing color's alpha and replaces only its RGB channels.
		return parseColor(color, Color.alpha(existingColor));
	}

	public static int setAlpha(int existingColor, double alpha)
	{
		int corrected_alpha = (int)(Math.max(Math.min(alpha, 1.0), 0.0) * 255);
		return Color.argb(corrected_alpha, Color.red(existingColor), Color.green(existingColor), Color.blue(existingColor));
	}
}
