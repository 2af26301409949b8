package com.miritix.bujubanton;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
final class Attrs
  {
  static final class Styleable
    {
    // 0 flags, 1 height ratio, 2 ratio parent id, 3 width ratio
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
  }
