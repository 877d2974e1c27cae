/*
 * Plays one video full screen from the videoPath extra and passes its position back to the inline
 * player through static fields. On start it seeks to its own seekTo when the screen was recreated,
 * and otherwise to AppsBuilderVideoView.seekTo. The controller's extra button or the end of the
 * video closes it. The button hands back the current position, while the end of the video clears
 * it.
 */
package com.zenrinex;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

public class AppsBuilderFullScreenVideoView extends Activity {

    private VideoView video;
    
    private VideoController mediaController;
    /**
     * Position recorded in onDestroy when this screen is made again (rotation), or -1. The web
     * views take and clear it in onResume.
     */
    public static int seekTo = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_video_view);
        video = (VideoView) findViewById(R.id.fullvideoview);
        mediaController = new VideoController(getContext());
        mediaController.setMediaPlayer(video);
        mediaController.setAnchorView(video);
        video.setMediaController(mediaController);
        video.setVideoPath(getIntent().getStringExtra("videoPath"));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
            	// A position from a recreation is used before the one handed in by the inline
            	// player.
            	if(seekTo != -1) video.seekTo(seekTo);
            	else video.seekTo(AppsBuilderVideoView.seekTo);
                video.start();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
            	// A finished video leaves no position, so the inline player starts over.
            	AppsBuilderVideoView.seekTo = -1;
				finish();

			}
        	
        });
    }
    
    public Context getContext(){
    	return this;
    }
    
	/**
	 * Media controller that adds a button on the right of its bar for leaving full screen.
	 */
	private class VideoController extends MediaController{
		private Context context;
		public VideoController(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void setAnchorView(View view) {
			super.setAnchorView(view);
			ImageButton fullScreenButton = new ImageButton(context);
            fullScreenButton.setBackgroundResource(R.drawable.fullscreen);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			fullScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					disableFullScreen();
				}
			});
		   params.gravity = Gravity.RIGHT;
		   params.topMargin = 15;
		   params.rightMargin = 15;
		   params.bottomMargin = -15;
		   addView(fullScreenButton, params);
		}
	}
	public void disableFullScreen() {
        // The position goes back through AppsBuilderVideoView.seekTo before the screen closes.
        AppsBuilderVideoView.seekTo = video.getCurrentPosition();
		finish();
	}
	
	@Override
	public void onDestroy(){
		// A finished screen keeps no position: the page it returns to has resumed already, so a
		// later video would take it.
		if (!isFinishing()) seekTo = video.getCurrentPosition();
		super.onDestroy();
	}
}
