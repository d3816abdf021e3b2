package com.cydetix.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height is its measured width times ratio (height / width).
 * With no ratio set (0), it measures like a plain ImageView.
 */
public class AspectRatioImageView extends ImageView {

	float ratio = 0;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (ratio > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, (int) (width * ratio));
		}
	}
}
