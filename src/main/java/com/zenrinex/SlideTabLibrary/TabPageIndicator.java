package com.zenrinex.SlideTabLibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.AppsBuilderFragmentActivity;
import com.zenrinex.Utility;

import org.json.JSONObject;

/**
 * Row of page titles over a ViewPager: the selected title is underlined and scrolled into view,
 * a tap on a title selects its page, and each page change is reported to the slide activity.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private LinearLayout tabLayout;
	private ViewPager pager;
	private AppsBuilderFragmentActivity slideActivity;
	private int selected = 0;
	private int bgColor = Color.DKGRAY;
	private int color = Color.WHITE;
	private int selColor = Color.WHITE;
	private Paint paint = new Paint();

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// With few titles the row is stretched to the full width.
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColor(bgColor);
	}

	/**
	 * Colours from the app style keys tab_bgcolor, tab_color and tab_selcolor; the same keys in
	 * tabstyle (the category's layoutoption.tabslide, may be null) override them.
	 */
	public void setTabStyle(JSONObject style, JSONObject tabstyle) {
		bgColor = getColor(style, tabstyle, "tab_bgcolor", bgColor);
		color = getColor(style, tabstyle, "tab_color", color);
		selColor = getColor(style, tabstyle, "tab_selcolor", selColor);
		setBackgroundColor(bgColor);
		markTabs();
	}

	/** Builds one title per page of the pager's adapter and listens to its page changes. */
	public void setViewPager(ViewPager view) {
		pager = view;
		pager.setOnPageChangeListener(this);
		tabLayout.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(pad, pad, pad, pad);
			tab.setTag(i);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pager.setCurrentItem((Integer) v.getTag());
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		selected = pager.getCurrentItem();
		markTabs();
	}

	/** The activity told about page changes (tabIsChanged, updatePopup). */
	public void setSlideActivity(AppsBuilderFragmentActivity activity) {
		slideActivity = activity;
	}

	/** Position of the selected page. */
	public int getCurrentItem() {
		return selected;
	}

	@Override
	public void onPageSelected(int position) {
		selected = position;
		markTabs();
		View tab = tabLayout.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		if (slideActivity != null) {
			slideActivity.tabIsChanged();
			slideActivity.updatePopup();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/** Title colour on every title; the selected one is underlined (dispatchDraw). */
	private void markTabs() {
		for (int i = 0; i < tabLayout.getChildCount(); i++)
			((TextView) tabLayout.getChildAt(i)).setTextColor(color);
		invalidate();
	}

	/** Draws the selected colour as a bar under the selected title. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = tabLayout.getChildAt(selected);
		if (tab != null) {
			paint.setColor(selColor);
			int h = (int) (3 * getResources().getDisplayMetrics().density);
			canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), paint);
		}
	}

	/** Colour of key from tabstyle if it has it, else from style, else def. */
	private int getColor(JSONObject style, JSONObject tabstyle, String key, int def) {
		JSONObject from = tabstyle != null && tabstyle.has(key) ? tabstyle : style;
		try {
			return Utility.getColor(from.optString(key, ""), 1);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}
}
