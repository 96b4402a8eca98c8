package com.MelteRex.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio, optionally capping the available space at a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchHeight;
	private final boolean matchWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Obtain and store useful attributes
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		matchWidth  = 1 == (array.getInt(0, 0) & 1);	// 1st bit denotes whether to match the width of the view w/ this bitmap
		matchHeight = 2 == (array.getInt(0, 0) & 2);	// 2nd bit denotes whether to match the height of the view w/ this bitmap
		parentId    = array.getResourceId(2, -1);		// Id of the ancestor to proportion against; -1 means none
		widthRatio  = array.getFloat(3, 1.0f);			// Ratio of the ancestor's width used as max width
		heightRatio = array.getFloat(1, 1.0f);			// Ratio of the ancestor's height used as max height
		array.recycle();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Account for our own padding
		int widthPadding  = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		// Content size is the spec size less padding. It can go negative when the padding exceeds
		// the spec size.
		int width         = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		int height        = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		double widthD  = (double)width;
		double heightD = (double)height;
		// The ancestor cap applies only when an id is set and at least one ratio is not 1.0. With
		// both ratios at 1.0 the search is skipped.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					// Use the ancestor's explicit size if set, else its measured size, scaled by the ratio and less our padding
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// Only positive layout sizes count, so MATCH_PARENT, WRAP_CONTENT and 0
						// fall back to the measured size. Example: width 400, ratio 0.5 and
						// padding 20 give a cap of 180.
						double pWidthD  = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - widthPadding;
						double pHeightD = (params.height > 0 ? params.height * heightRatio : parent.getMeasuredHeight() * heightRatio) - heightPadding;
						// The cap only ever shrinks the size, and a non-positive cap is ignored.
						if (pWidthD > 0 && widthD > pWidthD) {
							widthD = pWidthD;
						}
						if (pHeightD > 0 && heightD > pHeightD) {
							heightD = pHeightD;
						}
					}
					// Only the nearest ancestor with the id is used. If none matches, nothing is
					// capped.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Calculate our new dimensions
			if (matchWidth && matchHeight) {
				double mHeightD = drawable.getIntrinsicHeight();
				double mWidthD  = drawable.getIntrinsicWidth();
				if (mWidthD <= 0 || mHeightD <= 0) {	// Return Normal
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Taking the smaller scale keeps the drawable inside both bounds. Example: a
					// 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus
					// padding.
					double ratio = Math.min(Math.abs(widthD / mWidthD), Math.abs(heightD / mHeightD));
					// Padding is added back because an EXACTLY spec covers the whole view.
					int newWidth  = (int)(mWidthD * ratio + 0.5)  + widthPadding;	// Rounding
					int newHeight = (int)(mHeightD * ratio + 0.5) + heightPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			} else if (matchWidth) {
				double mWidthD = drawable.getIntrinsicWidth();
				if (mWidthD <= 0) {	// Return Normal
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double mHeightD = drawable.getIntrinsicHeight();
					double ratio = mHeightD / mWidthD;
					int newHeight = (int)(widthD * ratio + 0.5) + heightPadding;	// Rounding
					// The width spec passes through unchanged, so a capped widthD only shapes the
					// height. Example: widthD 300 with a 200x100 drawable gives a height of 150
					// plus padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			} else if (matchHeight) {
				double mHeightD = drawable.getIntrinsicHeight();
				if (mHeightD <= 0) {	// Return Normal
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double mWidthD = drawable.getIntrinsicWidth();
					double ratio = mWidthD / mHeightD;
					int newWidth = (int)(heightD * ratio + 0.5) + widthPadding;	// Rounding
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
