package com.zenrinex.ViewLibrary;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Slide image of the gallery: fitted to the centre, zoomed by pinch or double tap and panned while
 * zoomed. It also owns the slide's header and footer, which show at first, fade out and come back
 * on a single tap.
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;
	/** Fits the drawable to the centre of the view. */
	private Matrix base;
	/** Zoom and pan on top of base. */
	private Matrix user;
	private final Matrix display = new Matrix();
	private final float[] values = new float[9];
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private View footer;
	private View header;
	private final Runnable hideBars = new Runnable() {
		@Override
		public void run() {
			setBarsVisible(false);
		}
	};

	public ImageViewTouch(Context context) {
		super(context);
		init();
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		base = new Matrix();
		user = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(MAX_ZOOM, getScale() * detector.getScaleFactor()));
				float factor = scale / getScale();
				user.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScale() > 1f) {
					user.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > 1f) user.reset();
				else user.setScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				removeCallbacks(hideBars);
				setBarsVisible(header != null && header.getVisibility() != VISIBLE);
				return true;
			}
		});
	}

	/**
	 * Keeps the slide's footer and header, which a single tap shows and hides.
	 */
	public void setFooter(View footer, View header) {
		this.footer = footer;
		this.header = header;
	}

	/**
	 * Shows header and footer, then fades them out after about three seconds.
	 */
	public void animateFooterFirstTime() {
		setBarsVisible(true);
		postDelayed(hideBars, 3000);
	}

	private void setBarsVisible(boolean visible) {
		for (View v : new View[] { header, footer }) {
			if (v == null || (v.getVisibility() == VISIBLE) == visible) continue;
			AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(300);
			v.startAnimation(fade);
			v.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The base constructor may get here before init.
		if (user == null) return;
		user.reset();
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Scales the drawable to fit the view and centres it.
	 */
	private void fit() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		float scale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
		base.setScale(scale, scale);
		base.postTranslate((w - d.getIntrinsicWidth() * scale) / 2, (h - d.getIntrinsicHeight() * scale) / 2);
		apply();
	}

	/**
	 * Keeps the image centred or covering the view, then shows base plus user.
	 */
	private void apply() {
		RectF r = getImageRect();
		if (r == null) return;
		user.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
		setImageMatrix(display());
	}

	/** Shift that centres a side shorter than the view or keeps a longer one covering it. */
	private static float offset(float start, float end, int size) {
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		return start > 0 ? -start : (end < size ? size - end : 0);
	}

	private Matrix display() {
		display.set(base);
		display.postConcat(user);
		return display;
	}

	/** The drawable's bounds as shown now, or null without a drawable. */
	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (d == null) return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		display().mapRect(r);
		return r;
	}

	private float getScale() {
		user.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * While zoomed, tells the pager there is image left to pan, so a drag pans instead of paging.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF r = getImageRect();
		if (r == null || getScale() <= 1f) return false;
		return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// A pinch belongs to the image, not to the pager.
		if (event.getPointerCount() > 1 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		return true;
	}
}
