/*
 * Shows one page of the app as a fragment, in one of three modes chosen by the feedType argument:
 * a video player over a feed's items, a news reader that renders each feed item in a web view, or
 * a plain web page given as a URL or as embedded HTML. onCreateView inflates the mode's layout and
 * header, and onActivityCreated sets up the menu and starts the auth check. The content itself is
 * built in init, which runs only when the application calls onPrepareLayout. Items are browsed
 * through index with the next and prev buttons or a quick horizontal swipe. The video position
 * crosses pause, resume and the full-screen player through the static seekTo fields.
 */
package com.zenrinex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebView extends Fragment implements View.OnClickListener,MediaPlayer.OnCompletionListener, AppsBuilderApplication.OnPrepareLayoutListener,AppsBuilderApplication.FragmentInterface,View.OnTouchListener{
	private final String LOG_TAG = AppsBuilderFragmentWebView.class.getSimpleName();
	AppsBuilderApplication app;
	private String feedType;
	private boolean isHome;
	/**
	 * This page's own web view, set by init. The key and touch listeners read this field, not
	 * their own view.
	 */
	private WebView mWebView;
	private AppsBuilderVideoView videoView;
	/**
	 * Position in items of the shown entry; onSaveInstanceState keeps it across recreation.
	 */
	private int index;
	private JSONArray items;
	/**
	 * Kept from onActivityCreated for init, which runs later from onPrepareLayout.
	 */
	private Bundle savedInstanceState;

	View view;
	/**
	 * Background loads; onStop cancels them and clears these fields.
	 */
	private AsyncTask<String, Void, String> loadDataWeb;
	private AsyncTask<String, Void, Bitmap> loadThumb;
	private AsyncTask<Void, Void, Void> loadDataVideo;
	
	private JSONObject infos;
	private String css;

	/**
	 * Frame holding the video thumbnail, shown over the player until playback starts.
	 */
	FrameLayout hold;
	/**
	 * Playback position in milliseconds to resume from, or -1 to start at the thumbnail. It is
	 * static, so every instance of this page shares it.
	 */
	public static int seekTo = -1;
	/**
	 * True when the page sits inside a tab slider and uses the host activity's header.
	 */
	private boolean tabSlide = false;
	private int headerId = View.NO_ID;

	/**
	 * Buffering overlay shown while a video loads.
	 */
	LinearLayout emptyView;
	/**
	 * Time and x position of the last touch down, compared on touch up to detect a swipe.
	 */
	long startTime = 0;
	float touch = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		app = ((AppsBuilderApplication) getActivity().getApplication());
		feedType = getArguments().getString("feedType");
		// A missing feedType falls back to the plain web mode.
		if(feedType == null) feedType = "web";
		isHome = getArguments().getBoolean("home",false);
		
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> categoryIds = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home",false);
		if(categoryIds != null) category.addAll(categoryIds);
		
		// infos may be null; the later reads either guard against that or catch it.
		infos = app.getCategory(getActivity(), category);
		tabSlide = getArguments().getBoolean("tabslide");
		// Bundle.getInt yields 0, not View.NO_ID, when this argument is absent.
		headerId = getArguments().getInt("headerid");
		setLayout(inflater,container);
		
		// Outside a tab slider the page shows its own header. Inside one, that header is hidden
		// and the activity's header is used, which is why the home page hides the activity's left
		// button there.
		if(!tabSlide){
			if(isHome){
				Utility.setBackgrounds(getActivity(),view, "header","bg",null);
				
			}
			else {
				Utility.setBackgrounds(getActivity(),view, "header2","bg2",null);

			}
			Utility.setHeader(getActivity(), view);
			if(isHome){
				view.findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
		}
		else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
			if(isHome){
				Utility.setBackgrounds(getActivity(),view, null,"bg",null);
				getActivity().findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
			else {
				Utility.setBackgrounds(getActivity(),view, null,"bg2",null);
			}
			
		}
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in init, so the same item is shown after recreation.
		outState.putInt("index", index);
	}
	private Activity getContext(){
		return getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		JSONObject auth=null;
		try {
			// A null infos or a missing pageoption throws here, leaving auth null for
			// checkForAuth.
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setHasOptionsMenu(true);
		setPopupMenu();
		Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
		Utility.checkForAuth(getActivity(), auth, handler);
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setPopupMenu(){
		if(Utility.hasHoneycomb()){
			View mView;
			ImageView right_btn;
			if(!tabSlide){
				mView = view;
				right_btn = (ImageView) view.findViewById(R.id.right_btn);
			}
			else {
				mView = getActivity().findViewById(headerId);
				right_btn = (ImageView) mView.findViewById(R.id.right_btn);
			}
			right_btn.setVisibility(View.VISIBLE);
			final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
			Menu menu = popupMenu.getMenu();
			if(feedType.equalsIgnoreCase("news")) getActivity().getMenuInflater().inflate(R.menu.newsmenu, menu);
			// The activity adds its own items to the same menu, after the news items.
			getActivity().onCreateOptionsMenu(menu);
			
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

		        @Override
		        public boolean onMenuItemClick(MenuItem item) {
		        	// A click goes first to the host activity, whose class depends on tabSlide,
		        	// and then to this fragment, whose answer is returned.
		        	if(!tabSlide){
			        	((AppsBuilderTabView)getActivity()).onOptionsItemSelected(item);
		        	}
		        	else {
		        		((AppsBuilderFragmentActivity) getActivity()).onOptionsItemSelected(item);
		        	}
		        	return onOptionsItemSelected(item);
		        }
		    });
			right_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupMenu.show();
				}
			});
		}
	}
	
	protected void setLayout(LayoutInflater inflater, ViewGroup container){
		// feedType is matched case-insensitively; any value other than video or news gets the web
		// layout.
		if(feedType.equalsIgnoreCase("video")) view = inflater.inflate(R.layout.videoview,container,false);
		else if(feedType.equalsIgnoreCase("news")) view = inflater.inflate(R.layout.newsview,container,false);
		else view = inflater.inflate(R.layout.webview, container, false);

	}
	private void setToolbar(){
		// The video layout has no web view.
		if(mWebView != null) mWebView.setOnTouchListener(this);
		
	}



	/**
	 * Builds the content for the current mode. It needs view from onCreateView and infos to be
	 * already set.
	 */
	private void init(Bundle savedInstanceState)
	{

		AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
		String url = null;

		if(feedType.equalsIgnoreCase("video")){
			TextView t = (TextView) view.findViewById(R.id.title);
			String title = getArguments().getString("title");
			if(title != null) t.setText(title);
			// A saved index wins over the index argument, and both default to 0.
			if(savedInstanceState == null) index = getArguments().getInt("index",0);
			else index = savedInstanceState.getInt("index", getArguments().getInt("index", 0));
			JSONObject feed = app.getFeed();
			try { 
				// A missing feed leaves items null, which show treats as having no item.
				items = feed.getJSONArray("items");
			} catch (NullPointerException e) {
				e.printStackTrace();
				items = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The buffering overlay goes into the layout's android.R.id.empty container and stays
			// hidden until playback is requested.
			emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog,(ViewGroup) view.findViewById(android.R.id.empty),false);
			ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
			root.addView(emptyView);
			emptyView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black)); 
			TextView loading = (TextView) view.findViewById(R.id.message);
			loading.setTextColor(Color.WHITE);
			loading.setText("Buffering...");
			emptyView.setVisibility(View.INVISIBLE);
			setToolbar();
			show(index);

		}
		else if(feedType.equalsIgnoreCase("news")){
			mWebView = (WebView) view.findViewById(R.id.content);
			TextView t = (TextView) view.findViewById(R.id.title);
			JSONObject option = infos == null ? null : infos.optJSONObject("option");

			mWebView.setOnKeyListener(new View.OnKeyListener(){
				// In the news mode the back key is always consumed. It steps back in the web view
				// when the option allows it and history exists; otherwise it finishes the
				// activity.
				final boolean backbtn_for_webview = option != null && option.optBoolean("backbtn_for_webview",false);
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					if ((keyCode == KeyEvent.KEYCODE_BACK)) {
						if (mWebView.canGoBack() && backbtn_for_webview == true) {
							mWebView.goBack();
						} else {
							getContext().finish();
						}
						handled = true;
					}
					return handled;
				}
			});
			String title = getArguments().getString("title");
			if(title != null) t.setText(title);
			if(savedInstanceState == null) index = getArguments().getInt("index",0);
			else index = savedInstanceState.getInt("index", getArguments().getInt("index", 0));
			JSONObject feed = app.getFeed();
			try { 
				// A missing feed or a missing infos object leaves an empty item list and no style,
				// so show loads nothing.
				try {
					items = feed.getJSONArray("items");
					JSONObject infos = feed.getJSONObject("infos");
					// The feed's css is wrapped in a style tag, which show appends to each item's
					// HTML.
					css = "<style type='text/css'>"+infos.optString("css")+"</style>";
				} catch (NullPointerException e) {
					items = new JSONArray();
					css = null;
					e.printStackTrace();
				}

			} catch (JSONException e) {
				items = new JSONArray();
				css = null;
				e.printStackTrace();
			}
			Utility.setWebViewOptions(getContext(),getContext(), mWebView);

			setToolbar();
			show(index);
		}
		else if(feedType.equalsIgnoreCase("web")){
			mWebView = (WebView) view.findViewById(R.id.content);
			TextView t = (TextView) view.findViewById(R.id.title);
			String surl = getArguments().getString("url");

			String title = null;
			JSONObject option = null;
			JSONObject layoutoption = null;
			if(infos != null){
				title = infos.optString("nome", null);
				option = infos.optJSONObject("option");
				layoutoption = infos.optJSONObject("layoutoption");
			}

			if(title != null) t.setText(title);
			Utility.setWebViewOptions(getActivity(),getActivity(), mWebView);
			// Only site pages get a back key listener. It consumes the key only when it steps back
			// in the web view; otherwise the key is left unhandled.
			if(option != null && option.optString("type").equalsIgnoreCase("site")){

				final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview",false);
				mWebView.setOnKeyListener(new View.OnKeyListener(){
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							if (mWebView.canGoBack() && backbtn_for_webview == true) {
								mWebView.goBack();
								handled = true;
							}
						}
						return handled;
					}
				});
			}
			// A url argument has priority over the page options. A value not starting with http is
			// joined to the baseurl string, so "page.html" becomes baseurl + "/page.html".
			if(surl != null){
				if(!surl.startsWith("http")) surl  = getString(R.string.baseurl) +"/"+surl;
				mWebView.loadUrl(surl);
			}
			else if(option != null && option.optString("type").equals("site")){
				url = option.optString("url");
				if(!url.equalsIgnoreCase("")){
					// With cache set, the page is fetched in the background by
					// Utility.getUrlContent, using the url as given, and then loaded as HTML
					// against baseurl.
					if(option.optBoolean("cache") == true){
						loadDataWeb = new AsyncTask<String, Void, String>(){
							@Override
							protected String doInBackground(String... params) {
								return Utility.getUrlContent(getActivity(), params[0]);
							}
							@Override
							protected void onPostExecute(String data){
								mWebView.loadDataWithBaseURL(getString(R.string.baseurl),data,"text/html","utf-8",null);
							}

						};
						loadDataWeb.execute(url,null,null);
					}
					else {
						if(!url.startsWith("http")) url  = getString(R.string.baseurl) +"/"+url;
						mWebView.loadUrl(url);
					}
				}
			}
			else if(option != null){
				// Other page types carry Base64 HTML in txt. If decoding fails, the text is loaded
				// undecoded.
				String content = option.optString("txt");
				try {
					content = new String(Base64.decode(content));
				} catch (IOException e) {
					e.printStackTrace();
				}
				mWebView.loadDataWithBaseURL(getString(R.string.baseurl),content,"text/html","utf-8",null);

			}
			mWebView.clearHistory();
			if(isHome){
				Utility.setBackgrounds(getActivity(),view, "header","bg",layoutoption);
			}
			else {
				Utility.setBackgrounds(getActivity(),view, "header2","bg2",layoutoption);
				Utility.setHeader(getActivity(), view);

			}

		}
		// Ads are set up in every mode, after the content.
		Utility.setAdv(getActivity(), view);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Only the news mode adds menu items here.
		if(feedType.equalsIgnoreCase("news")) inflater.inflate(R.menu.newsmenu, menu);
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean bReturn;

		if(!feedType.equalsIgnoreCase("news")) bReturn = false;
		else { 
			if(item.getItemId() == R.id.share){
				try {
					String title = items.getJSONObject(index).getString("title");
					String link = items.getJSONObject(index).getString("link");
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Look this: " + title);
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
					startActivity(Intent.createChooser(sharingIntent, "Share using " + getActivity().getString(R.string.app_name)));
				}
				catch(Exception e){
					e.printStackTrace();
				}

				bReturn = true;
			}
			else {
				bReturn = super.onOptionsItemSelected(item);
			}
		}
		return bReturn;
	}

	/**
	 * Displays the entry at index. The video mode prepares the player and its thumbnail; the other
	 * modes load the item into the web view.
	 */
	private void show(int index){
		if(feedType.equalsIgnoreCase("video")){

			emptyView.setVisibility(View.INVISIBLE);
			JSONObject item = null;
			hold = (FrameLayout)view.findViewById(R.id.holderplay);
			try {
				item = items.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);

			videoView = (AppsBuilderVideoView) view.findViewById(R.id.video);
			// Once prepared, the stored position is handed to AppsBuilderVideoView.seekTo.
			// Playback then starts, and the thumbnail and buffering overlays are hidden.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoView.setVisibility(View.VISIBLE);
					setToolbar();
					if(seekTo != -1) AppsBuilderVideoView.seekTo = seekTo;
					videoView.start();
					hold.setVisibility(View.INVISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
				}
			});
			videoView.setOnCompletionListener(this);
			// Without the item (no feed, or an index past its items) the page stays empty.
			if(item == null) return;
			final String html = item.optString("content");
			// With no stored position, the thumbnail is scaled to the display width and a tap on
			// it starts loading. With a stored position, loading starts at once, so play resumes
			// without a tap.
			if(seekTo == -1){
				hold.setVisibility(View.VISIBLE);
				loadThumb = new AsyncTask<String, Void, Bitmap>(){
					@Override
					protected Bitmap doInBackground(String... params) {
						return app.getImage(getActivity(), params[0]);
					}
					@Override
					protected void onPostExecute(Bitmap b){
						Display display =  getActivity().getWindowManager().getDefaultDisplay();
						BitmapDrawable bmd = new BitmapDrawable(Utility.resizeBitmap(b, display.getWidth()));
						thumb.setAdjustViewBounds(true);
						thumb.setBackgroundDrawable(bmd);
					}
				}.execute(item.optString("thumb"));
				thumb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						emptyView.setVisibility(View.VISIBLE);
						hold.setVisibility(View.INVISIBLE);
						videoView.setVideoLink(html);
					}
				});

			}
			else {
				emptyView.setVisibility(View.VISIBLE);
				hold.setVisibility(View.INVISIBLE);
				videoView.setVideoLink(html);
			}
		}
		else {
			try {
				mWebView.clearHistory();
				JSONObject item = items.getJSONObject(index);
				// A show value of "content" loads the item's HTML with the style appended, or its
				// link when that HTML is empty. Any other value loads the link.
				if(item.getString("show").equals("content")){
					if(item.optString("content").length() > 0){
						StringBuilder content = new StringBuilder(item.getString("content"));
						content.append(css);
						mWebView.loadDataWithBaseURL(getString(R.string.baseurl),content.toString(),"text/html","utf-8",null);
					}
					else{
						mWebView.loadUrl(item.getString("link"));
					}
				}
				else mWebView.loadUrl(item.getString("link"));
				mWebView.clearHistory();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onPause(){
		// Only a playing video records its position; a paused one keeps the previous value.
		if(feedType.equalsIgnoreCase("video") && videoView.isPlaying()){
			seekTo = videoView.getCurrentPosition();
		}
		super.onPause();
		// The page hides itself on pause, and onResume shows it again.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(this);
		ft.commit();
	}
	@Override
	public void onStop(){
		// Cancelling keeps a task that finishes later from running onPostExecute against a stopped
		// page.
		if(loadDataVideo != null)loadDataVideo.cancel(true);
		if(loadDataWeb != null)loadDataWeb.cancel(true);
		if(loadThumb != null)loadThumb.cancel(true);
		loadDataVideo = null;
		loadDataWeb = null;
		loadThumb = null;
		super.onStop();
	}
	@Override
	public void onResume(){
		// Returning from the full-screen player resumes at the position it recorded on destroy,
		// which is taken once.
		int tmpSeek = AppsBuilderFullScreenVideoView.seekTo;
		if(tmpSeek!= -1){ seekTo = tmpSeek; AppsBuilderFullScreenVideoView.seekTo = -1; }
		super.onResume();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(this);
		ft.commit();
		if(app.isAdvEnabled()) Utility.setAdv(getActivity(), view);
		// In a tab slider, the shared header's right button is bound again to this page's popup.
		if(tabSlide) setPopupMenu();
	}
	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		if(tag.equals("next")) {
			if(videoView != null){
				videoView.stopPlayback();
				// Clearing seekTo makes the new item start from its thumbnail instead of resuming
				// the old position.
				seekTo = -1;
			}
			next();
		}
		else if (tag.equals("prev")) {
			if(videoView != null) {
				videoView.stopPlayback();
				seekTo = -1;
			}
			prev();
		}
	}

	private void next() {
		// Moves only within the list: with 3 items, index 2 stays where it is.
		if(index + 1 < items.length()){
			index++;
			show(index);
		}
	}

	private void prev(){
		if(index - 1 >= 0){
			index--;
			show(index);
		}
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// After a video ends, the player is reset and the same item is shown again.
		mp.reset();
		show(index);
	}
	@Override
	public void onPrepareLayout() {
		// init runs only here, with the state kept by onActivityCreated.
		init(savedInstanceState);
	}
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			startTime = System.currentTimeMillis();
			touch = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// a quick horizontal swipe moves to the next or previous item
			if(System.currentTimeMillis() - startTime < 200){
				// The finger moved left by more than 50 pixels: down at x 300 and up at 220 within
				// 150 ms gives 80. The view then slides out left and next runs when the animation
				// ends. Nothing animates on the last item.
				if(touch - event.getX() > 50){
					Animation outAnim = AnimationUtils.loadAnimation(getContext(),  R.anim.slide_out_left);
					outAnim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							next();
						}
					});
					outAnim.setDuration(250);
					if(index < items.length() -1) v.startAnimation(outAnim);
				}
				else if(event.getX() - touch > 50){
					Animation outAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
					outAnim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							prev();
						}
					});
					outAnim.setDuration(250);
					if(index > 0) v.startAnimation(outAnim);
				}
			}
			break;
		}
		return false;
	}
}
