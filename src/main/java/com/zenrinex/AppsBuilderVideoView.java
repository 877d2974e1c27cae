package com.zenrinex;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Inline player of a video feed item. It plays the link it is given, resumes at the kept seekTo
 * position, and its controller has a button that continues the video in
 * AppsBuilderFullScreenVideoView.
 */
public class AppsBuilderVideoView extends VideoView {

	/**
	 * Position in ms the next start resumes at, or -1. Set by the callers' prepared listeners and
	 * by AppsBuilderFullScreenVideoView when it hands the position back.
	 */
	public static int seekTo = -1;
	private String link;
	private VideoController controller;

	public AppsBuilderVideoView(Context context) {
		super(context);
	}

	public AppsBuilderVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads the video at link; the caller's OnPreparedListener starts it once prepared.
	 */
	public void setVideoLink(String link) {
		this.link = link;
		if (controller == null) {
			// Wired as AppsBuilderFullScreenVideoView does; VideoView anchors it again once prepared.
			controller = new VideoController(getContext());
			controller.setMediaPlayer(this);
			controller.setAnchorView(this);
			setMediaController(controller);
		}
		setVideoPath(link);
		requestFocus();
	}

	/**
	 * Starts playback, first seeking to the kept position if there is one, which is then cleared.
	 */
	@Override
	public void start() {
		if (seekTo != -1) {
			seekTo(seekTo);
			seekTo = -1;
		}
		super.start();
	}

	/**
	 * Keeps the current position and opens the full-screen player on the same link. Its own last
	 * position is cleared so it starts where this player is now.
	 */
	private void openFullScreen() {
		seekTo = getCurrentPosition();
		AppsBuilderFullScreenVideoView.seekTo = -1;
		Intent intent = new Intent(getContext(), AppsBuilderFullScreenVideoView.class);
		intent.putExtra("videoPath", link);
		getContext().startActivity(intent);
	}

	/**
	 * Media controller with a right-aligned button that goes full screen.
	 */
	private class VideoController extends MediaController {

		public VideoController(Context context) {
			super(context);
		}

		@Override
		public void setAnchorView(View view) {
			// The base class rebuilds its content here, so the button is added again each time.
			super.setAnchorView(view);
			ImageButton fullScreenButton = new ImageButton(getContext());
			fullScreenButton.setBackgroundResource(R.drawable.fullscreen);
			fullScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFullScreen();
				}
			});
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT;
			params.topMargin = 15;
			params.rightMargin = 15;
			params.bottomMargin = -15;
			addView(fullScreenButton, params);
		}
	}
}
