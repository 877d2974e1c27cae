package com.zenrinex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Fixed-menu page: a menu part (getActionsLayout, filled and sized by Utility.setFixedMenu) on the
 * left of a content part holding the page layout (setLayout). The menu starts shown; when hidden
 * the content takes the whole width.
 */
public class ActionsContentView extends ViewGroup {

	private LinearLayout actions;
	private FrameLayout content;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		actions = new LinearLayout(context);
		actions.setOrientation(LinearLayout.VERTICAL);
		int width = (int) (200 * getResources().getDisplayMetrics().density);
		addView(actions, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		content = new FrameLayout(context);
		addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the page layout layoutRes into the content part, replacing any earlier page. */
	public void setLayout(int layoutRes) {
		content.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, content, true);
	}

	/** The menu part. */
	public ViewGroup getActionsLayout() {
		return actions;
	}

	public boolean isActionsShown() {
		return actions.getVisibility() == View.VISIBLE;
	}

	public void showActions() {
		actions.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		actions.setVisibility(View.GONE);
	}

	/** The menu takes the width of its layout params (any LayoutParams), the content the rest. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int menuWidth = menuWidth(width);
		if (isActionsShown())
			actions.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		content.measure(MeasureSpec.makeMeasureSpec(width - menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int menuWidth = menuWidth(r - l);
		if (isActionsShown())
			actions.layout(0, 0, menuWidth, b - t);
		content.layout(menuWidth, 0, r - l, b - t);
	}

	/** Width of the shown menu part within width, 0 when hidden. */
	private int menuWidth(int width) {
		if (!isActionsShown())
			return 0;
		int w = actions.getLayoutParams().width;
		return w < 0 || w > width ? width : w;
	}
}
