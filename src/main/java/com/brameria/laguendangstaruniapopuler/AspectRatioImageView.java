package com.brameria.laguendangstaruniapopuler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the aspect ratio of its drawable. Depending on the configured
 * flags the height follows from the width, the width follows from the height, or both are scaled
 * together so that neither exceeds the available space.
 * <ul>
 * <li> parentId- The id of an ancestor view (for example a dialog or window) limiting the size
 * <li> widthRatio- The factor applied to that ancestor's width to get the available width
 * <li> heightRatio- The factor applied to that ancestor's height to get the available height
 * </ul>
 * The ancestor is only consulted if one of the ratios differs from 1.
 */
public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Read the configured values from the attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit set. Bit 1 makes the height follow the width and bit 2
        // makes the width follow the height. With both set, the drawable is scaled to fit both
        // limits.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // -1 means no ancestor is named, and onMeasure then skips the ancestor lookup.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1, so leaving them unset never triggers the ancestor lookup.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value is copied into a final field first, so the TypedArray can be recycled here.
        a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = 0;
        int parentHeight = 0;
        double remainingWidth = 0.0;
        double remainingHeight = 0.0;
        double minRatio = 0.0;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Calculate the maximum width available
        double desiredWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double desiredHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Find the parent Dialog/Window if parent is identified
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent viewParent = getParent();
            View parent = viewParent instanceof View ? (View)viewParent : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        remainingWidth = remainingHeight = 0;

                        // Calculate desired width
                        if (params.width > 0) {
                            parentWidth = params.width;
                            remainingWidth = Math.max(0.0, parentWidth * widthRatio - horizontalPadding);
                        }
                        else {
                            parentWidth = parent.getMeasuredWidth();
                            remainingWidth = Math.max(0.0, parentWidth * widthRatio - horizontalPadding);
                        }

                        // Calculate desired height
                        if (params.height > 0) {
                            parentHeight = params.height;
                            remainingHeight = Math.max(0.0, parentHeight * heightRatio - verticalPadding);
                        }
                        else {
                            parentHeight = parent.getMeasuredHeight();
                            remainingHeight = Math.max(0.0, parentHeight * heightRatio - verticalPadding);
                        }

                        // The ancestor limit can only shrink the spec-based size, never enlarge
                        // it. A limit of 0 is ignored.
                        if (remainingWidth > 0 && desiredWidth > remainingWidth) {
                            desiredWidth = remainingWidth;
                        }
                        if (remainingHeight > 0 && desiredHeight > remainingHeight) {
                            desiredHeight = remainingHeight;
                        }
                    }
                    break;
                }
                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View)viewParent : null;
            }
        }


        Drawable drawable = this.getDrawable();

        if(drawable != null)
        {
            if (useWidthRatio && useHeightRatio) {
                // both dimensions are used, so scale the result such that neither exceeds the
                // available space
                double intrinsicWidth = (double)drawable.getIntrinsicWidth();
                double intrinsicHeight = (double)drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, and then the specs are used
                // unchanged.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller factor keeps the drawable's proportions inside both limits.
                    // Example: a 200x100 drawable in 300x300 gives min(1.5, 3.0) = 1.5, so the
                    // content is 300x150.
                    minRatio = Math.min(Math.abs(desiredWidth)/intrinsicWidth, Math.abs(desiredHeight)/intrinsicHeight);

                    // Adding 0.5 before the cast rounds to the nearest pixel. Padding is added
                    // back because an exact spec includes it.
                    final int nw = horizontalPadding + (int)(intrinsicWidth*minRatio + 0.5);
                    final int nh = verticalPadding + (int)(intrinsicHeight*minRatio + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio) {
                double w = (double)drawable.getIntrinsicWidth();
                double h = (double)drawable.getIntrinsicHeight();
                if (w > 0) {
                    // The height is the available width times h/w. Example: width 300 with a
                    // 200x100 drawable gives 150 plus padding. The width spec is passed on
                    // unchanged.
                    final int nh = verticalPadding + (int)(0.5 + desiredWidth*h/w);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio) {
                double w = (double)drawable.getIntrinsicWidth();
                double h = (double)drawable.getIntrinsicHeight();
                if (h > 0) {
                    // The width is the available height times w/h. The height spec is passed on
                    // unchanged.
                    final int nw = horizontalPadding + (int)(0.5 + desiredHeight*w/h);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
