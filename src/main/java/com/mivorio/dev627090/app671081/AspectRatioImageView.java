package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    // If the Image should fit it's parent's width
    private final boolean fitWidth;

    // If the Image should fit it's parent's height
    private final boolean fitHeight;
    
    private final int parentViewId;
    
    private final double widthRatio;
    
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get the attributes specified in attrs.xml
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set: 1 fits width, 2 fits height, 3 fits both.
        this.fitWidth = (a.getInt(0, 0) & 0x0001) == 1;
        this.fitHeight = (a.getInt(0, 0)& 0x0002) == 2;
        // -1 means no ancestor cap; ratios default to 1.0, which leaves the cap unused.
        this.parentViewId = a.getResourceId(1, -1); 
        this.widthRatio = a.getFloat(2, 1.0f); 
        this.heightRatio = a.getFloat(3, 1.0f); 
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int xMode = MeasureSpec.getMode(widthMeasureSpec);
    	int yMode = MeasureSpec.getMode(heightMeasureSpec);
    	int xSize = MeasureSpec.getSize(widthMeasureSpec);
    	int ySize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	// Our adjusted calculations below want to take into account the padding space is the final view. Save it. 
    	int paddingWidth = getPaddingLeft() + getPaddingRight();
    	int paddingHeight = getPaddingTop() + getPaddingBottom();
    	
    	// The maximum desired width and height, without padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    	
        // If the user set a parent view and width and height ratios, use these to better fit our display. 
        // If we do not find a parent or cannot get sizes, ignore and continue. If the widthRatio and/or 
        // heightRatio are 1 they are not used. 
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent viewParent = getParent();
            // The top of the hierarchy need not be a View, so stop there
            while (viewParent instanceof View) {
            	View parent = (View) viewParent;
            	if (parent.getId() == parentViewId) {
            		ViewGroup.LayoutParams params = parent.getLayoutParams();
            		if (params != null) {
            			double parentWidth;
                		// A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
                		// negative, so the measured size is used instead, which may come from an
                		// earlier pass.
                		if (params.width > 0) {
                			// Example: parent width 400, widthRatio 0.5, padding 20 gives a cap of
                			// 180.
                			parentWidth = (params.width * widthRatio) - paddingWidth;
                		}
                		else {
            				parentWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                		}
                		double parentHeight;
                		if (params.height > 0) {
                			parentHeight = (params.height * heightRatio) - paddingHeight;
                		}
                		else {
            				parentHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                		}
                		// Only shrink to the parent's size, and only when that size is positive
                		maxHeight = parentHeight > 0 && maxHeight > parentHeight ? parentHeight : maxHeight;
                		maxWidth = parentWidth > 0 && maxWidth > parentWidth ? parentWidth : maxWidth;
            		}
            		
            		break;	// only care about the first one we find
            	}
            	viewParent = parent.getParent();
            }
        }
    	
        Drawable d = getDrawable();

        if (d != null) {
        	if (fitWidth && fitHeight) {
            	// keep the proportions right. 
        		// NOTE: desired width and height are passed back with padding added. 
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		// A drawable without an intrinsic size reports -1 and falls back to default
        		// measuring.
        		if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
	            	// The tighter axis wins so the image fits both limits. Example: limit 300x300,
	            	// intrinsic 200x100 gives scales 1.5 and 3, so 300x150 plus padding.
	            	double scaleWidth = Math.abs(maxWidth / intrinsicWidth);
	            	double scaleHeight = Math.abs(maxHeight / intrinsicHeight);
	        		double scale = Math.min(scaleWidth, scaleHeight);
	        		// Adding 0.5 before the int cast rounds to nearest instead of truncating.
	        		int desiredWidth = (int) ((scale * intrinsicWidth) + 0.5) + paddingWidth;
	        		int desiredHeight = (int) ((scale * intrinsicHeight) + 0.5) + paddingHeight;
		            super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
		                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        		}
        		else {
		           	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else
        	if (fitWidth) {
        		// Change the height only so that the X dimension fits our allocated width. 
        		// NOTE: we pass our height back with bottom and top padding added. 
        		double intrinsicWidth = d.getIntrinsicWidth();
        		if (intrinsicWidth > 0) {
	        		double intrinsicHeight = d.getIntrinsicHeight();
	        		// Example: width 300, intrinsic 200x100 gives height 150 plus vertical
	        		// padding.
	        		int desiredHeight = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingHeight;
	        		// The width spec passes through unchanged; only the height is forced EXACTLY.
	        		super.onMeasure(widthMeasureSpec,
		                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        		}
        		else {
		           	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else
        	if (fitHeight) {
        		// Change the width only so that the Y dimension fits our allocated height. 
        		// NOTE: we pass our width back with right and left padding added. 
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if (intrinsicHeight > 0) {
	        		double intrinsicWidth = d.getIntrinsicWidth();
	        		int desiredWidth = (int) ((intrinsicWidth * maxHeight / intrinsicHeight) + 0.5) + paddingWidth;
	           		super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
		                    heightMeasureSpec);
        		}
        		else {
		           	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} 
        	else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
           	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
