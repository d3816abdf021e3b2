package com.cydetix.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Stack;

/**
 * A strip of tabs, one per page of a ViewPager. The selected tab gets a bar under it in the
 * colorizer's colour and a translucent background of the selected colour. Tabs show the icon
 * json of their position (through BaseActivity.configImage) or, with no icons, the page title.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	static final int TAB_HEIGHT_DIPS = 48;
	static final int TAB_PADDING_DIPS = 8;
	static final int INDICATOR_HEIGHT_DIPS = 3;
	static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

	TabStrip tabStrip;
	ViewPager viewPager;
	ViewPager.OnPageChangeListener userListener;
	final ViewPager.OnPageChangeListener pageListener = new InternalPageListener();
	TabColorizer colorizer;
	Stack<JSONObjectUtility> icons;
	boolean distributeEvenly;
	int selectedBackground = Color.TRANSPARENT;
	int selectedPosition = 0;
	float density;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setHorizontalScrollBarEnabled(false);
		// The strip fills the width, so evenly distributed tabs share all of it.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		tabStrip.invalidate();
	}

	/**
	 * color is "#RRGGBB". The selected tab's background is that colour at alpha 0x40, so its
	 * icon stays visible.
	 */
	public void setTabSelectedColor(String color) {
		selectedBackground = (Color.parseColor(color) & 0x00FFFFFF) | 0x40000000;
		updateSelection();
	}

	/**
	 * One icon json ({"url", "width", "height"}) per tab, indexed by page position. May be set
	 * before setViewPager; set afterwards, the tabs are rebuilt.
	 */
	public void setIconResourceArray(Stack<JSONObjectUtility> icons) {
		this.icons = icons;
		if (viewPager != null) {
			populateTabStrip();
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		userListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(pageListener);
		}
		viewPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(pageListener);
			selectedPosition = pager.getCurrentItem();
		}
		populateTabStrip();
	}

	void populateTabStrip() {
		tabStrip.removeAllViews();
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		int padding = (int) (TAB_PADDING_DIPS * density);
		int height = (int) (TAB_HEIGHT_DIPS * density);
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			if (icons != null && i < icons.size()) {
				ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				((BaseActivity) getContext()).configImage(imageView, icons.get(i), null);
				tab = imageView;
			} else {
				TextView textView = new TextView(getContext());
				CharSequence title = adapter.getPageTitle(i);
				textView.setText(title != null ? title : "Tab " + (i + 1));
				textView.setGravity(Gravity.CENTER);
				textView.setSingleLine(true);
				tab = textView;
			}
			tab.setPadding(padding, padding, padding, padding);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			LinearLayout.LayoutParams params = distributeEvenly
					? new LinearLayout.LayoutParams(0, height, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
			tabStrip.addView(tab, params);
		}
		updateSelection();
	}

	void updateSelection() {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tab = tabStrip.getChildAt(i);
			tab.setSelected(i == selectedPosition);
			tab.setBackgroundColor(i == selectedPosition ? selectedBackground : Color.TRANSPARENT);
		}
		tabStrip.invalidate();
	}

	class InternalPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (userListener != null) {
				userListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			updateSelection();
			if (userListener != null) {
				userListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (userListener != null) {
				userListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * The row of tabs. Draws the indicator bar at the bottom of the selected tab, over the tabs.
	 */
	class TabStrip extends LinearLayout {

		final Paint indicatorPaint = new Paint();

		TabStrip(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			View selected = getChildAt(selectedPosition);
			if (selected == null) {
				return;
			}
			indicatorPaint.setColor(colorizer != null
					? colorizer.getIndicatorColor(selectedPosition) : DEFAULT_INDICATOR_COLOR);
			int bottom = getHeight();
			canvas.drawRect(selected.getLeft(), bottom - INDICATOR_HEIGHT_DIPS * density,
					selected.getRight(), bottom, indicatorPaint);
		}
	}
}
