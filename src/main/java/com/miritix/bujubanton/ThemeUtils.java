/*
 * Reads colour values and resource ids out of the current theme, and reads text colours out of a
 * given style. obtainStyle returns a TypedArray indexed by STYLE_ATTRS, which getTextColor and
 * getDimColor then read at fixed positions.
 */
package com.miritix.bujubanton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
final class ThemeUtils
  {
  // Sorted by attribute id, as obtainStyledAttributes requires.
  private static final int[] STYLE_ATTRS = {android.R.attr.textColorSecondary, android.R.attr.textColor};

  static int resolveColor(Context context, int attr)
    {
    TypedValue value = new TypedValue();
    // Only a value that resolves to an inline colour int counts. An attribute that is missing, or
    // that resolves to a reference or a non-colour value, falls through to -1.
    if (context.getTheme().resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
      return value.data;
    return -1;
    }

  /**
   * 0 when the theme does not set the attribute.
   */
  static int resolveResourceId(Context context, int attr)
    {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true))
      return value.resourceId;
    return 0;
    }

  /**
   * The caller owns the returned TypedArray and should recycle it when done; the getters here only
   * read from it.
   */
  static TypedArray obtainStyle(Context context, int styleResId)
    {
    return context.obtainStyledAttributes(styleResId, STYLE_ATTRS);
    }

  static int getTextColor(TypedArray style)
    {
    // Index 1 is textColor in STYLE_ATTRS. White is used when the style does not set it.
    return style.getColor(1, Color.WHITE);
    }

  /**
   * The style's secondary text colour, or the highlight at half its opacity.
   */
  static int getDimColor(TypedArray style, int highlightColor)
    {
    // Index 0 is textColorSecondary. In the fallback, the colour 0xFF336699 becomes 0x7F336699:
    // alpha 255 halves to 127 and the RGB bits are kept.
    return style.getColor(0, (highlightColor & 0x00FFFFFF) | ((Color.alpha(highlightColor) / 2) << 24));
    }
  }
