/*
 * Supplies the palette's default colour from the current theme and formats a colour as a hex
 * string for display.
 */
package com.miritix.bujubanton;

import android.content.Context;

/**
 * The screen's palette colour: the theme's primary colour by default.
 */
final class ThemeColor
  {
  static int getDefault(Context context)
    {
    return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

  static String getDisplayName(Context context, int color)
    {
    // The mask drops the alpha byte, so 0xFF3366CC is shown as "#3366CC", always six upper-case
    // hex digits.
    return String.format("#%06X", color & 0xFFFFFF);
    }
  }
