/*
 * Plays the audio items of a downloaded feed through the application's shared MediaPlayer. init
 * fetches the feed off the main thread and hands its items to the inherited list; tapping a row
 * resets the player to that item's URI and prepares it asynchronously, and onPrepared starts
 * playback and shows the controller. The controller drives the player back through this fragment's
 * MediaPlayerControl methods, which also post or cancel the playback notification. A phone-state
 * listener registered in onCreate and removed in onDestroy pauses playback on an incoming call.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentAudio extends AppsBuilderFragmentFeed implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    /**
     * Taken from AppsBuilderApplication rather than created here; onDestroy leaves it as it is.
     */
    private MediaPlayer player;
    /**
     * The controller created by this instance's onCreate.
     */
    private AppsBuilderMediaController controller;
    private PhoneStateListener phoneStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppsBuilderApplication app = (AppsBuilderApplication)getContext().getApplication();
        player = app.getPlayer();

        // First anchored to the activity's header; onPrepared anchors it again to this fragment's
        // header once a track is ready.
        controller = new AppsBuilderMediaController(getActivity());
        controller.setAnchorView(getActivity().findViewById(R.id.header));
        // The controller calls back into this fragment's start, pause, seekTo and other
        // MediaPlayerControl methods.
        controller.setMediaPlayer(this);

        // Pause playback when the phone starts ringing; onDestroy unregisters this listener

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                String callState = "UNKNOWN";
                switch (state) {

                    // Only ringing pauses playback, so the controller's play resumes it.
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Phone going ring
                        if (player.isPlaying()) player.pause();
                        break;
                    default:
                        break;
                }

                Log.i(">>>Broadcast", "onCallStateChanged " + callState);
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Only call-state updates are stopped, with LISTEN_NONE; the player and its notification are
     * left as they are.
     */
    @Override
    public void onDestroy() {
        ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In tab-slide mode the popup sits in the activity's header, so it is installed again each
        // time this page resumes.
        if(tabSlide) {
            setPopupMenu();
        }
    }


    /**
     * Uses the fragment's own view outside tab-slide mode and the activity's header found by
     * headerId inside it. The menu gets audiomenu1 when add is non-null, else audiomenu, and then
     * the activity's own items through its onCreateOptionsMenu.
     */
    @Override
    public void setPopupMenu() {
        if (Utility.hasHoneycomb()) {
            ImageView right_btn;
            View mView;
            if(!tabSlide) {
                mView = view;
                right_btn = (ImageView) view.findViewById(R.id.right_btn);
            } else {
                mView = getActivity().findViewById(headerId);
                right_btn = (ImageView) mView.findViewById(R.id.right_btn);
            }
            right_btn.setVisibility(View.VISIBLE);
            final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
            Menu menu = popupMenu.getMenu();
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate((add != null ? R.menu.audiomenu1 :R.menu.audiomenu), menu);
            getActivity().onCreateOptionsMenu(menu);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Outside tabSlide the host must be AppsBuilderTabView, or this cast throws. The
                    // activity handles the item first, and this fragment's result is returned.
                    if (!tabSlide) ((AppsBuilderTabView) getActivity()).onOptionsItemSelected(item);
                    else ((AppsBuilderFragmentActivity) getActivity()).onOptionsItemSelected(item);
                    return onOptionsItemSelected(item);
                }
            });

            right_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Forces the list layout before the parent inflates it.
     */
    @Override
    protected void setLayout(LayoutInflater inflater, ViewGroup container) {
        layout = "list";
        super.setLayout(inflater, container);
    }

    /**
     * doInBackground builds the request from infos and the current location.
     */
    @Override
    public void init() {
        new DownloadTask().execute(url);
    }

    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
        /** This task's own feed, which onPostExecute stores in the fragment. */
        private JSONObject feed;

        @Override
        protected JSONArray doInBackground(String... urls) {
            JSONArray items = null;
            try {
                // feed and items are the task's own until onPostExecute stores them, so a tap or
                // a search meanwhile reads the ones shown. On a JSONException or a failed fetch
                // (no feed), setData receives null.
                feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
                items = feed.getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(JSONArray items) {
            AppsBuilderFragmentAudio.this.feed = feed;
            AppsBuilderFragmentAudio.this.items = items;
            setData(items);
        }
    }

    /**
     * Title of the last tapped item, used as the notification text by onPrepared and start.
     */
    private String titlePlaying;

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        try {
            JSONObject it  = items.getJSONObject(position);
            // The list position indexes the rows shown (the feed's items or a search result).
            // "content" holds the audio URI.
            String url = it.getString("content");
            titlePlaying = it.getString("title");

            // reset returns the shared player to idle whatever it was doing, since setDataSource
            // is allowed only there; prepareAsync returns at once and onPrepared starts playback.
            // Any failure is printed and nothing plays.
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), Uri.parse(url));
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Same menu choice as setPopupMenu.
        inflater.inflate((add != null ? R.menu.audiomenu1 :R.menu.audiomenu), menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id =item.getItemId();
        // showplayer brings up the controller; other items go to the parent.
        if(id == R.id.showplayer) {
            controller.show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private Activity getContext() {
        return getActivity();
    }

    /**
     * Starts playback and, while the page is attached, shows the controller for 2500 ms and posts a
     * notification with the current title.
     */
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // A page left while the track was preparing has no activity: the track plays on alone.
        if (getActivity() == null) return;
        controller.setEnabled(true);
        controller.setAnchorView(view.findViewById(R.id.header));
        controller.show(2500);
        Utility.notificationShow(getActivity(), titlePlaying);
    }

    // start the media player
    @Override
    public void start() {
        // Called from the controller; posts the notification again with the last tapped title.
        player.start();
        Utility.notificationShow(getActivity(), titlePlaying);
    }

    // pause the media player
    @Override
    public void pause() {
        // Cancels the playback notification that start and onPrepared post.
        player.pause();
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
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
        // No buffering progress is reported, so the controller shows none.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Pausing and seeking in both directions are always offered to the controller.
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
