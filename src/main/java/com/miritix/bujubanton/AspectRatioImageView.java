/*
 * Sizes an ImageView from optional ratios of a chosen ancestor's size and from the loaded
 * drawable's own aspect ratio. The constructor reads the XML attributes once into final fields.
 * onMeasure then works in content pixels, with padding removed. It first shrinks the available
 * space to a fraction of the ancestor whose id matches. It then derives one or both dimensions
 * from the drawable's intrinsic size and passes EXACTLY specs to ImageView.
 */
package com.miritix.bujubanton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that can be resized based on an aspect ratio.
 * <p>
 * If the image is loaded, it also uses the image aspect ratio to calculate the image view size.
 */
public class AspectRatioImageView extends ImageView {
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0 /* default */);
		// Bit 0x01 of aspectFlags turns on heightFromWidth and bit 0x02 turns on widthFromHeight,
		// so a value of 3 turns on both.
		this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x01) == 0x01;
		this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x02) == 0x02;
		// -1 means no ancestor is used.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		int paddingH = this.getPaddingTop() + this.getPaddingBottom();
	    
	    double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
	    double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;	    
	    
	    // The ancestor is looked up only when an id is set and at least one ratio differs from 1,
	    // because a 1:1 ratio would not shrink anything.
	    if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
		    // Get measured dimensions from the parent view with a defined id	    
		    for (View parent = (View)this.getParent(); parent != null; parent = (View) parent.getParent()) {
		    	if (parent.getId() == ratioParentId) {
		    		ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
		    		if (layoutParams != null) {
		    			double ref;
		    			// A positive layout width is a fixed pixel size; MATCH_PARENT and
		    			// WRAP_CONTENT are negative, so the ancestor's last measured width is used
		    			// instead.
		    			if (layoutParams.width > 0)
		    				ref = layoutParams.width;
		    			else
		    				ref = parent.getMeasuredWidth();
		        		// For example, a 400px ancestor, widthRatio 0.5 and 20px of padding give
		        		// 400*0.5-20 = 180 content pixels.
		        		double calculatedWidth = ref * widthRatio - paddingW;
		        		
		        		if (layoutParams.height > 0)
		    				ref = layoutParams.height;
		    			else
		    				ref = parent.getMeasuredHeight();
		    			double calculatedHeight = ref * heightRatio - paddingH;
		    			
		    			// Use the smallest dimensions required
		    			if (calculatedWidth > 0 && measuredWidth > calculatedWidth)
		    				measuredWidth = calculatedWidth;
		    			// Non-positive results, such as those from an ancestor not yet measured,
		    			// are ignored and the spec size is kept.
		    			if (calculatedHeight > 0 && measuredHeight > calculatedHeight)
		    				measuredHeight = calculatedHeight;
		    		}
		    		break;
		    	}
		    }
	    }

	    Drawable d = this.getDrawable();
	    
	    if (d != null) {
	    	if (heightFromWidth && widthFromHeight) {
			    double intrinsicWidth = d.getIntrinsicWidth();
			    double intrinsicHeight = d.getIntrinsicHeight();
			    if (intrinsicWidth > 0 && intrinsicHeight > 0) {
			    	// Scales by the tighter of the two fits. With 300x200 available and a 600x300
			    	// drawable, the factors are 0.5 and 0.667, so 0.5 wins and gives 300x150
			    	// before padding.
			    	double ratio = Math.min(Math.abs(measuredWidth / intrinsicWidth), Math.abs(measuredHeight / intrinsicHeight));
	        	    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
	        	    // added back because the specs cover the whole view.
	        	    int calculatedWidth = (int)(intrinsicWidth * ratio + 0.5) + paddingW;
	        	    int calculatedHeight = (int)(intrinsicHeight * ratio + 0.5) + paddingH;
	        	    super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
			    }
			    else
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else if (heightFromWidth) {
	    	    double intrinsicWidth = d.getIntrinsicWidth();
	    	    if (intrinsicWidth > 0) {
	        	    // The width spec is kept as given. For example, 300px of width and a 200x100
	        	    // drawable give a height of 300*100/200 = 150.
	        	    double calculatedHeight = measuredWidth * d.getIntrinsicHeight() / intrinsicWidth;
	        	    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(calculatedHeight + 0.5) + paddingH, MeasureSpec.EXACTLY));
	    	    }
	    	    else
	    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else if (widthFromHeight) {
	    	    double intrinsicHeight = d.getIntrinsicHeight();
	    	    if (intrinsicHeight > 0) {
	        	    double calculatedWidth = measuredHeight * d.getIntrinsicWidth() / intrinsicHeight;
	        	    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(calculatedWidth + 0.5) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
	    	    }
	    	    else
	    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	    else
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
}
