package com.zenrinex;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

/**
 * Audio controller that floats just under its anchor (the page header). The base class lines its
 * window up with the anchor's bottom edge, over the header, so show and every anchor layout move
 * it down by the anchor's height.
 */
public class AppsBuilderMediaController extends MediaController {

	private View anchor;
	private final View.OnLayoutChangeListener follow = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
			placeUnderAnchor();
		}
	};

	public AppsBuilderMediaController(Context context) {
		super(context);
	}

	/**
	 * Keeps the anchor and follows its layout, after the base class's own placement.
	 */
	@Override
	public void setAnchorView(View view) {
		if (anchor != null) anchor.removeOnLayoutChangeListener(follow);
		super.setAnchorView(view);
		anchor = view;
		if (anchor != null) anchor.addOnLayoutChangeListener(follow);
	}

	@Override
	public void show(int timeout) {
		super.show(timeout);
		placeUnderAnchor();
	}

	/**
	 * Moves the controller's window so its top is the anchor's bottom edge.
	 */
	private void placeUnderAnchor() {
		View window = getRootView();
		if (anchor == null || !isShowing() || !(window.getLayoutParams() instanceof WindowManager.LayoutParams)) return;
		int[] pos = new int[2];
		anchor.getLocationOnScreen(pos);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		params.y = pos[1] + anchor.getHeight();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(window, params);
	}
}
