/*
 * Lists audio items from a feed and plays the one tapped through the application's shared
 * MediaPlayer. The feed is fetched by a background task and handed to setData; a tap resets the
 * player, sets the item's content URL and prepares it asynchronously, and onPrepared starts
 * playback, shows the media controller and posts the audio notification. The activity serves as
 * the controller's MediaPlayerControl, so controller buttons go straight to that player, and pause
 * also removes the notification. An incoming call pauses playback, and the options menu and popup
 * menu both offer the player.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderAudio extends AppsBuilderFeed implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	private final String LOG_TAG = "AppsBuilderAudio";
	/**
	 * The same instance the application hands out, so playback keeps going after this screen
	 * closes and the audio service can stop it.
	 */
	private MediaPlayer player;
	private AppsBuilderMediaController controller;
	private String titlePlaying;
	private PhoneStateListener phoneStateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Initialize Media Controller
		 */
		AppsBuilderApplication app = (AppsBuilderApplication) getContext().getApplication();
		player = app.getPlayer();
		controller = new AppsBuilderMediaController(this);
		// Anchored to the header view; onPrepared anchors it again before showing.
		controller.setAnchorView(findViewById(R.id.header));
		controller.setMediaPlayer(this);
		
		// Pauses playback when a call rings, so the controller's play resumes it. The idle state
		// is only logged. onDestroy unregisters it.
		phoneStateListener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		      String callState = "UNKNOWN";
		      switch (state) {
		      case TelephonyManager.CALL_STATE_IDLE:
		        callState = "IDLE";
		        break;
		      case TelephonyManager.CALL_STATE_RINGING:
		    	  Log.e("RING","RING");
		    	  if (player.isPlaying())
		    		  player.pause();
		        break;
		      }
		      Log.i(">>>Broadcast", "onCallStateChanged " + callState);
		      super.onCallStateChanged(state, incomingNumber);
		    }

		  };

		  TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
		  tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}
	
	@Override
	protected void onDestroy() {
		((TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	@Override
	public void setPopupMenu() 
	{
		// The popup only exists from Honeycomb on; older devices use the options menu built in
		// onCreateOptionsMenu.
		if (Utility.hasHoneycomb()) 
		{
			ImageView right_btn = (ImageView) findViewById(R.id.header).findViewById( R.id.right_btn);
			
			final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));           
			// The menu file depends on whether the inherited add field is null, the same choice
			// onCreateOptionsMenu makes.
			getMenuInflater().inflate(add == null ? R.menu.audiomenu : R.menu.audiomenu1, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {   
				public boolean onMenuItemClick(MenuItem item) {                                                                                    
					// Routes popup clicks through onOptionsItemSelected so both menus share one
					// handler.
					return onOptionsItemSelected(item);
				}                 
			});     
			
			right_btn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.show();
				}
			});
		}
	}
	
	@Override
	protected void setLayout() {
		// Forces the list layout before the parent builds the view.
		layout = "list";
		super.setLayout();
	}
	
	public void init() {
		new DownloadTask().execute(url);
	}
	
	/**
	 * Fetches the feed off the UI thread. A JSON error or a failed fetch (no feed) hands null
	 * items to setData.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		/** The fetched feed; onPostExecute stores it, so a search meanwhile reads the one shown. */
		private JSONObject feed;

		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray items = null;
			try {
				feed = JSONManager.getFeed(getContext(),infos,Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return items;
		}
	
		@Override
		protected void onPostExecute(JSONArray result) {
			AppsBuilderAudio.this.feed = feed;
			setData(result);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		try {
			// items holds the rows shown, i.e. the feed's items or a search result.
			JSONObject it = items.getJSONObject(position);
			
			// The content field holds the stream URL; the title is kept for the notification.
			String url = it.getString("content");
			titlePlaying = it.getString("title");
			
			Log.v("appsbuilder", "playing " + url);
			
			// Reset puts the player back in its idle state whatever it was doing, which
			// setDataSource needs.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, Uri.parse(url));
			
			player.setOnPreparedListener(this);
			// Returns at once; playback starts in onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure, including a row without content or title, is only logged and nothing
			// plays.
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(add == null ? R.menu.audiomenu : R.menu.audiomenu1, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean consumed = false;

	    switch (item.getItemId()) {
	        case R.id.showplayer:
	            // Shows the controller with its default timeout.
	            controller.show();
	            consumed = true;
	            break;
	        default:
	            consumed = super.onOptionsItemSelected(item);
	    }

	    return consumed;
	}
	

	
	private Activity getContext() {
		return this;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// A screen left while the track was preparing has no window for the controller: the
		// track plays on with its notification.
		if (!isDestroyed()) {
			controller.setEnabled(true);
			controller.setAnchorView(findViewById(R.id.header));
			// Shown for 2500 ms.
			controller.show(2500);
		}
		
		Utility.notificationShow(getContext(), titlePlaying);
	}

	@Override
	public void start() {
		player.start();
		Utility.notificationShow(getContext(), titlePlaying);
	}

	@Override
	public void pause() {
		player.pause();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Same notification id that onPrepared and start post under, so the player notification is
		// removed while paused.
		nm.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		player.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Always 0, so the controller shows no buffering progress.
		return 0;
	}

	@Override
	public boolean canPause() {
		// Pause and seeking both ways are always allowed.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

}
