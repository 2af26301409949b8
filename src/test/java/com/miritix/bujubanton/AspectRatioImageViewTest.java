/*
 * Checks how AspectRatioImageView sizes itself from a 200x100 drawable, from the measure specs it
 * is given, from its aspect flags, and from a ratio parent found by id.
 */
package com.miritix.bujubanton;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
  {
  private final Context context = RuntimeEnvironment.getApplication();

  /** A view holding a 200x100 drawable, measured in a box; returns "widthxheight". */
  private String measure(AttributeSet attrs, int widthSpec, int heightSpec)
    {
    AspectRatioImageView view = new AspectRatioImageView(context, attrs);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    FrameLayout parent = new FrameLayout(context);
    // The id lets the view find this frame through aspectRatioParentId "@id/recycler". The frame
    // is never measured or laid out, so the only size it offers is its 400x400 layout params.
    parent.setId(R.id.recycler);
    parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    parent.addView(view);
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

  @Test
  public void sizesFromDrawableBoxAndRatioParent()
    {
    int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
    AttributeSet heightFromWidth = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth").build();
    // The width is fixed at 300 and the height is free, so the 2:1 drawable gives a height of 150.
    assertEquals("300x150", measure(heightFromWidth, exactly300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
    // Both flags fit the drawable inside the box, by its narrower side.
    AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "heightFromWidth|widthFromHeight").build();
    // Width decides: the 300 by 300 box fits a width of 300 with a height of 150.
    assertEquals("300x150", measure(both, atMost300, atMost300));
    // Height decides: the height is capped at 60, which allows a width of 120, well inside the 300
    // width cap.
    assertEquals("120x60", measure(both, atMost300, MeasureSpec.makeMeasureSpec(60, MeasureSpec.AT_MOST)));
    // The ratio parent (400x400) times the ratios (0.5 wide, 0.2 high) limits the box to 200x80.
    AttributeSet parent = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "heightFromWidth|widthFromHeight")
        .addAttribute(R.attr.aspectRatioParentId, "@id/recycler")
        .addAttribute(R.attr.aspectWidthRatio, "0.5")
        .addAttribute(R.attr.aspectHeightRatio, "0.2")
        .build();
    // In the 200 by 80 box, a width of 200 would need a height of 100, so the height of 80 decides
    // and the width becomes 160.
    assertEquals("160x80", measure(parent, atMost300, atMost300));
    }
  }
