package com.zenrinex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal scroll view that moves page by page like a ViewPager (a page is the view's width)
 * and marks the current page in a row of dots (setPageIndicator).
 */
public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout indicator;
	private int current = -1;

	public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Fills indicator with one dot per page (none for a single page) and marks the first. */
	public void setPageIndicator(LinearLayout indicator, int pages) {
		this.indicator = indicator;
		indicator.removeAllViews();
		if (pages > 1) {
			int pad = (int) (4 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < pages; i++) {
				TextView dot = new TextView(getContext());
				dot.setText("\u2022");
				dot.setTextSize(20);
				dot.setTextColor(Color.GRAY);
				dot.setPadding(pad, 0, pad, 0);
				indicator.addView(dot);
			}
		}
		current = -1;
		markPage(0);
	}

	/** On release the view settles on the nearest page. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			int page = (getScrollX() + getWidth() / 2) / getWidth();
			smoothScrollTo(page * getWidth(), 0);
			return true;
		}
		return handled;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getWidth() > 0)
			markPage((l + getWidth() / 2) / getWidth());
	}

	/** The current page's dot is opaque, the others faded. */
	private void markPage(int page) {
		if (indicator == null || page == current)
			return;
		current = page;
		for (int i = 0; i < indicator.getChildCount(); i++)
			indicator.getChildAt(i).setAlpha(i == page ? 1f : 0.35f);
	}
}
