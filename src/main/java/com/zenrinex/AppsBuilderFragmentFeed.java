/*
 * Shows one category's items as a list or a grid. The items come either from a JSON string passed
 * in the arguments or from a background download, and a tapped item opens in a browser, an in-app
 * web view or a feed viewer. onCreateView reads the category settings and builds the adapter and
 * layout. onPrepareLayout then calls init, which fills the adapter through setData or, in slider
 * mode, opens the first item at once. The fields feed and items are shared: feed holds the whole
 * parsed feed, while items holds the rows on screen, which a search can narrow. An options menu,
 * mirrored as a popup on Honeycomb and later, offers refresh, search and an add form.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own item-click, click and touch listener for the list and the grid cells. It
 * implements the application's layout and fragment callbacks so the host can call onPrepareLayout
 * and setPopupMenu.
 */
public class AppsBuilderFragmentFeed extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {
	
	@SuppressWarnings("unused")
	private final String LOG_TAG = "AppsBuilderFragmentFeed";
	
	protected AppsBuilderApplication app;
	protected JSONObject infos;
	protected View view;
	protected JSONObject option;
	protected JSONObject layoutoption;
	/**
	 * Names starting with "grid", or equal to "list1", use the grid panel; any other name uses a
	 * ListView.
	 */
	protected String layout;
	protected String url;
	/**
	 * When non-null, the feedmenu1 menu is inflated instead of feedmenu, both here and in the
	 * popup.
	 */
	protected String add;
	protected String formLabel;
	protected String formId;
	protected LinearLayout emptyView;
	protected ProgressBar progressBar;
	protected TextView progressMessage;
	protected String title;
	protected AppsBuilderAdapter feedAdapter;
	/**
	 * Rows currently shown, possibly a search subset of feed's "items"; onItemClick indexes into
	 * this array by position.
	 */
	protected JSONArray items;
	protected boolean showImage;
	/**
	 * Holds the running download, or null when there is none; onPostExecute clears it and onStop
	 * cancels it.
	 */
	protected AsyncTask<String, Integer, JSONArray> downloadData;
	protected boolean slider;
	/**
	 * Full feed as last parsed or downloaded; search always filters from its "items", so it stays
	 * unfiltered.
	 */
	protected JSONObject feed;
	protected ArrayList<Integer> category;
	protected boolean isHome;
	protected ViewGroup rootContainer = null;
	/**
	 * True when the fragment sits in a tabbed slide host: its own header is hidden and the
	 * activity's header, found by headerId, carries the menu button.
	 */
	protected boolean tabSlide = false;
	protected int headerId = View.NO_ID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		app = (AppsBuilderApplication)getActivity().getApplication();
		category = new ArrayList<Integer>();
		// A null id list leaves category empty, and the empty list is still passed to getCategory.
		ArrayList<Integer> categoryIds = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home", false);
		if (categoryIds != null)
			category.addAll(categoryIds);
		infos = app.getCategory(getActivity(), category);
		formId = getArguments().getString("addform");
		tabSlide = getArguments().getBoolean("tabslide");
		headerId = getArguments().getInt("headerid", View.NO_ID);
		// Category keys: "nome" gives the title, layout defaults to "list", and showImage defaults
		// to true when "img" is absent.
		if (infos != null){
			title = infos.optString("nome", "");
			layout = infos.optString("layout", "list");
			option = infos.optJSONObject("option");
			layoutoption = infos.optJSONObject("layoutoption");
			url = option.optString("url", null);
			add = option.optString("add", null);
			showImage = option.optBoolean("img", true);
			formLabel = option.optString("addformlabel", null);
		}

		slider = false;
		if (getArguments().getBoolean("slider", false))
			slider = true;
		
		//disable slider
		if (tabSlide && slider){
			// Clearing slider here makes init and onPostExecute call setData instead of jumping
			// straight to item 0.
			slider = false;
			layout = "grid";
		}
		
		feed = null;
		// The adapter must exist before setLayout, which sets its keys, background and item
		// layout; its items arrive later through setData.
		feedAdapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.feedlistitem, true);
		feedAdapter.setImageKey("thumb", false, 70);
		
		// setLayout assigns view, emptyView, progressBar and progressMessage, which the header
		// code below and setData rely on.
		setLayout(inflater, container);
		
		//header
		if (!tabSlide){
			if (title != null){
				TextView t = (TextView)view.findViewById(R.id.title);
				t.setText(title);
			}
			// The home page uses the "header"/"bg" background keys; other pages use
			// "header2"/"bg2".
			if (isHome)
				Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
			else
				Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
	       	Utility.setHeader(getActivity(), view);
	       	
	       	if (isHome){
				view.findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
	       	}
		}else{
			// In tab-slide mode the header is the activity's, so the left button hidden for home
			// is looked up in the activity, not in view.
			view.findViewById(R.id.header).setVisibility(View.GONE);
			if (isHome){
				Utility.setBackgrounds(getActivity(), view, null, "bg", layoutoption);
				getContext().findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
			else
				Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
		}
		
		// Runs last because the popup needs view, add and headerId to be set.
		setPopupMenu();
		
		return view;
	}
	
	/**
	 * A null array counts as empty. An empty array keeps emptyView visible with the spinner hidden
	 * and the text "Item empty...". Any rows swap the loading view for the content. Grid layouts
	 * are bound through setGridLayout with this fragment as the cell click listener; others go to
	 * the ListView.
	 */
	protected void setData(JSONArray items){
		if (items == null)
			items = new JSONArray();
		
		if (items.length() > 0)
			Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
		else{
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		
		feedAdapter.setItems(items);
		feedAdapter.setCellChild(infos.optJSONObject("cell_default"));
		if (layout.startsWith("grid") || (layout.equalsIgnoreCase("list1"))){
			feedAdapter.setGridLayout(getActivity(), view, layout, this);
		} else{
			ListView listView = (ListView)view.findViewById(android.R.id.list);
			listView.setAdapter(feedAdapter);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    	// A missing "pageoption" throws JSONException, which is logged and leaves auth null before
    	// it is passed to checkForAuth.
    	JSONObject auth = null;
    	try {
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	setHasOptionsMenu(true);
    	// AuthHandler receives the result of the auth check against this fragment.
    	Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
    	Utility.checkForAuth(getActivity(), auth, handler);
    }
	
	protected void setLayout(LayoutInflater inflater, ViewGroup container){
		// A "list…" layout that fails checkForLayoutList becomes "list1", which then takes the
		// grid branch with the listitem cell layout.
		if (layout.startsWith("list")){
			if (!Utility.checkForLayoutList(this.layoutoption))
				layout = "list1";
		}
		    	
		// ListView branch: the adapter reads titles from "title" or "feed_title" and descriptions
		// from "description" or "feed_desc".
		if (!(layout.startsWith("grid")) && !(layout.equalsIgnoreCase("list1"))){
			view = inflater.inflate(R.layout.listview, container, false);
			feedAdapter.setTitleKeys("title", "feed_title");
			feedAdapter.setDescriptionKeys("description", "feed_desc");
			
			JSONObject layoutoption = infos.optJSONObject("layoutoption");
	        if (layoutoption != null){
	        	try {
	        		String bgscheme = layoutoption.optString("bgscheme");
	        		// bgalpha defaults to 1.0, so a bgcolor without it is drawn fully opaque.
	        		if (layoutoption.has("bgcolor")){
						String bgcolor = layoutoption.getString("bgcolor");
						double opacity = layoutoption.optDouble("bgalpha", 1.0);
						feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
			
			ListView listView = (ListView)view.findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			feedAdapter.setShowImage(showImage);
			// emptyView goes inside R.id.items and is registered as the list's empty view, so it
			// shows until rows arrive.
			emptyView  = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(R.id.items), false);
			ViewGroup root = (ViewGroup)view.findViewById(R.id.items);
			root.addView(emptyView);
			listView.setEmptyView(emptyView);
			
		}else{
			// Grid branch: emptyView goes into the android.R.id.empty container with no ListView
			// behind it, so setData must show the content explicitly.
			view = inflater.inflate(R.layout.lowpanelview, container, false);
			if (layout.startsWith("grid"))
				feedAdapter.setLayout(R.layout.feedgriditem);
			else
				feedAdapter.setLayout(R.layout.listitem);
			feedAdapter.setShowImage(showImage);
			emptyView  = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(android.R.id.empty), false);
			ViewGroup root = (ViewGroup)view.findViewById(android.R.id.empty);
			root.addView(emptyView);
		}
		
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
        // A brightness result of 0 selects the dark spinner drawable; any other value selects the
        // light one.
        if (Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0)
        	progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
        else
        	progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
        progressMessage = (TextView) emptyView.findViewById(R.id.message);
	}
  
    @SuppressWarnings("deprecation")
	public void init(){
    	String feedJson = getArguments().getString("feed");
		if (feedJson != null && feedJson.length() > 0){
			try {
				// Cleared first so that a failing getJSONArray leaves items null rather than the
				// previous rows.
				items = null;
				feed = new JSONObject(feedJson);
				items = feed.getJSONArray("items");
				if (slider){
					// In slider mode the list is never shown; the loading view is hidden and item
					// 0 opens directly.
					emptyView.setVisibility(View.INVISIBLE);
					onItemClick(null, null, 0, 0);
				}else
					setData(items);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
		    downloadData = new DownloadTask().execute(url);
    }
    
    /**
     * Fetches the category feed off the UI thread and hands it to the fragment only when it
     * finishes.
     */
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
        
    	/** This task's own feed, which onPostExecute stores in the fragment. */
    	private JSONObject feed;

    	protected JSONArray doInBackground(String... urls) {
    		// feed and items are the task's own until onPostExecute stores them, so a tap or a
    		// search meanwhile reads the ones shown. A failed fetch returns null. setData then
    		// turns null into an empty list.
    		JSONArray items = null;
    		try {
    			// A null feed from getFeed ends in the NullPointerException caught below.
    			feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
    			
    			items = feed.getJSONArray("items");
			} catch (NullPointerException e) {
				e.printStackTrace();
				items = null;
			}catch (JSONException e) {
				e.printStackTrace();
				items = null;
			}
    		return items;
        } 
	
        protected void onPostExecute(JSONArray items) {
        	// onPostExecute runs on the UI thread, so the fragment's fields change only here,
        	// never while a tap or search is reading them.
        	AppsBuilderFragmentFeed.this.feed = feed;
        	AppsBuilderFragmentFeed.this.items = items;
        	if (slider)
        		onItemClick(null, null, 0, 0);
        	else
        		setData(items);
        	// Cleared so that a later onStop finds nothing to cancel.
        	downloadData = null;
        }
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(add != null ? R.menu.feedmenu1 : R.menu.feedmenu, menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
            case R.id.refresh:
            	// Refresh re-runs init, which re-parses the argument or starts a new download.
            	init();
	            return true;
            case R.id.add:
            	// The form receives formId, slider and the original category ids, plus "firstopen"
            	// set to "yes".
            	Bundle bundle = new Bundle();
            	bundle.putString("firstopen", "yes");
            	bundle.putString("formId", formId);
            	bundle.putBoolean("slider", slider);
            	bundle.putIntegerArrayList("category", getArguments().getIntegerArrayList("category"));
            	// A tabbed host swaps fragments through the activity's replaceFragment using the
            	// "class" name; otherwise the form is added over realtabcontent on the back stack.
            	if (tabSlide){
            		bundle.putString("class", "com.zenrinex.AppsBuilderFragmentForm");
                	((AppsBuilderFragmentActivity) getActivity()).replaceFragment(bundle);
            	}else{
            		FragmentManager fm = getFragmentManager();
            		String fragmentName = getActivity().getPackageName() + ".AppsBuilderFragmentForm";
            		FragmentTransaction ft = fm.beginTransaction();
            		Fragment fragment = Fragment.instantiate(getActivity(), fragmentName, bundle);
            		ft.add(R.id.realtabcontent, fragment);
            		ft.addToBackStack("tag");
            		ft.commit();
            		// Executing pending transactions commits the form at once instead of on a
            		// later pass of the main loop.
            		getActivity().getSupportFragmentManager().executePendingTransactions();
            	}
            	return true;
            case R.id.search:
            	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            	alert.setTitle("Search");
            	final EditText input = new EditText(getActivity());
            	alert.setView(input);
            	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		    String value = input.getText().toString();
            		    
            		    // The search only runs once feed is loaded. An empty query restores every
            		    // item. Otherwise the query is matched case-insensitively against title,
            		    // description, content and data, and each item is added at most once in
            		    // feed order; for example, "rome" matches a title of "Trip to Rome". An
            		    // exception before setData is logged and leaves the shown rows unchanged.
            		    if (feed != null){
            		    	try {
	            		    	if (value.length() == 0){
	            		    		items = feed.getJSONArray("items");
	            		    	}else{
	            		    		items = new JSONArray();
	            		    		JSONArray itemsorig = feed.getJSONArray("items");
	            		    		for (int i = 0; i < itemsorig.length(); i++){
	            		    			JSONObject it = itemsorig.getJSONObject(i);
	            		    			String [] keys = {"title", "description", "content", "data"};
	            		    			for (int j = 0; j < keys.length; j++){
	            		    				if (it.optString(keys[j], "")
	            		    		    		  .toLowerCase().contains(value.toLowerCase())){
	            		    					items.put(it);
	            		    					break;
	            		    				}
	            		    			}
	            		    		}
	            		    	}
	            		    	setData(items);
	            		    } catch (Exception e) {
	            			    e.printStackTrace();
	            		    }
            		    }
            		  }
            		});

            	alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
              		    // Canceled.
              		  }
              		});
            	alert.show();
            	return true;
            }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
    	 super.onPause();
    	 FragmentManager fm = getFragmentManager();
    	 FragmentTransaction ft = fm.beginTransaction();
    	 // Hiding the fragment on pause, and showing it again on resume, keeps it out of sight
    	 // while another screen covers it.
    	 ft.hide(this);
    	 ft.commit();
    }
    
    @Override
    public void onResume() {
    	  super.onResume();
    	  FragmentManager fm = getFragmentManager();
    	  FragmentTransaction ft = fm.beginTransaction();
    	  ft.show(this);
    	  ft.commit();

    	  // Adverts are reapplied on each resume, and in tab-slide mode the popup is rebuilt
    	  // because the header belongs to the activity.
    	  if (app.isAdvEnabled())
    	      Utility.setAdv(getActivity(), view);
    	  if (tabSlide)
    		  setPopupMenu();
    }
    
    @Override
    public void onStop() {
    	if (downloadData != null){
    		// A cancelled AsyncTask skips onPostExecute, so a stopped fragment is not refilled
    		// after the fetch.
    		downloadData.cancel(true);
    		downloadData = null;
    	}
    	super.onStop();
    }
    
	/**
	 * position indexes items, the rows shown; init and onPostExecute call this with position 0 and
	 * null views. "show" defaults to "insidelink" and "none" ignores the tap. "link" opens an
	 * ACTION_VIEW intent: with a non-empty "content" the intent gets url as its data and content
	 * as its MIME type, otherwise the item's "link". "insidelink" opens the item's link in
	 * AppsBuilderWebView, and any other value opens the feed viewer at position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!tabSlide){
			try {
				
				try {
					AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
					JSONObject item = items.getJSONObject(position);
					String show = item.optString("show", "insidelink");
					
					if (show.equals("none"))
						return;
					
					// "outsidelink" is neither "link" nor "insidelink", so a slider layout without
					// a fixed menu always reaches the feed-viewer branches below.
					if ( layout.equalsIgnoreCase("slider") && !app.isFixedMenu() )
						show = "outsidelink";
					
					if (show.equals("link")){
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						String content = item.optString("content", "");
						if (content.length() > 0){
							myIntent.setDataAndType(Uri.parse(url), content);
						}else
							myIntent.setData(Uri.parse(item.getString("link")));
						startActivity(myIntent);
					}else if (show.equals("insidelink")){
						Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
						intent.putExtra("url", item.getString("link"));
						intent.putExtra("feedType", "web");
						intent.putExtra("title", item.getString("title"));
						// A missing "cache" key means false, as in the tabSlide branch.
						intent.putExtra("cache", option.optBoolean("cache", false));
						intent.putExtra("category", category);
						
						startActivity(intent);
					} else if (app.isTab() && slider){
						Bundle bundle = new Bundle();
						// A missing "urltype" throws JSONException, which the outer catch logs, so
						// nothing opens.
						if (option.getString("urltype").equalsIgnoreCase("video"))
							bundle.putString("feedType", "video");
						else
							bundle.putString("feedType", "news");
						bundle.putInt("index", position);
						bundle.putString("title", title);
						bundle.putBoolean("home", true);
		            	bundle.putIntegerArrayList("category", getArguments().getIntegerArrayList("category"));
						
						FragmentManager fm = getFragmentManager();
				    	String fragmentName = getActivity().getPackageName() + ".AppsBuilderFragmentWebView";
				    	
				    	app.setFeed(feed);
						
				    	FragmentTransaction ft = fm.beginTransaction();
				    	Fragment fragment = Fragment.instantiate(getActivity(), fragmentName, bundle);
				    	ft.add(R.id.realtabcontent, fragment);
				    	ft.addToBackStack("tag");
				    	ft.commit();
				    	getActivity().getSupportFragmentManager().executePendingTransactions();
				    	
					} else {
						Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
						
						// items may be a search result. It goes to the viewer in a copy of feed, so
						// that "index" points at the same item there and feed keeps all its items.
						app.setFeed(new JSONObject(feed, new String[] { "infos" }).put("items", items));
						intent.putExtra("index", position);
						
						if (option.getString("urltype").equalsIgnoreCase("video")){
							AppsBuilderWebView.seekTo = -1;
							intent.putExtra("feedType", "video");
						}
						else
							intent.putExtra("feedType", "news");
						
						intent.putExtra("title", title);
						intent.putExtra("category", category);
		                startActivity(intent);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Tab-slide mode: the same "show" rules, but without the slider override or the
			// fragment route, so the feed viewer is always an activity.
			try {
				AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
				JSONObject item = items.getJSONObject(position);
				String show = item.optString("show", "insidelink");
				
				if (show.equals("none"))
					return;
            	
				if (show.equals("link")){
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					String content = item.optString("content", "");
					if (content.length() > 0)
						myIntent.setDataAndType(Uri.parse(url), content);
					else
						myIntent.setData(Uri.parse(item.getString("link")));
					startActivity(myIntent);
				}else if (show.equals("insidelink")){
					Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
					intent.putExtra("url", item.getString("link"));
					intent.putExtra("feedType", "web");
					intent.putExtra("title", item.getString("title"));
					intent.putExtra("cache", option.optBoolean("cache", false));
					intent.putExtra("category", category);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
		            	
					app.setFeed(new JSONObject(feed, new String[] { "infos" }).put("items", items));
					intent.putExtra("index", position);
					intent.putExtra("category", category);
					
					if (option.getString("urltype").equalsIgnoreCase("video"))
						intent.putExtra("feedType", "video");
					else
						intent.putExtra("feedType", "news");
					intent.putExtra("title", title);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the host typed as Activity, so that callers such as onCreateView can call
	 * findViewById on it.
	 */
	private Activity getContext(){
		return getActivity();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Sets the view's alpha to 0.4 or to 1 on Honeycomb and later. Returning false lets the
		// touch go on to the normal click handling.
		if ((event.getAction() & MotionEvent.ACTION_DOWN) <= 0 && (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0){
			if (Utility.hasHoneycomb())
				v.setAlpha(0.4f);
		}else{
			if (Utility.hasHoneycomb())
				v.setAlpha(1f);
		}
		v.invalidate();
	    return false;
	}
	
	@Override
	public void onClick(View v) {
		// Grid cells carry their position as an Integer tag, and the tag is used both as position
		// and as id.
		int position = (Integer)v.getTag();
		onItemClick(null, null, position, position);
	}
	
	@Override
	public void onPrepareLayout() {
		// With "empty" set, the content area is shown without loading any items; otherwise init
		// loads them. The advert is set either way.
		if (getArguments().getBoolean("empty", false))
			Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
		else
  	  	  	init();
		Utility.setAdv(getActivity(), view);

	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void setPopupMenu(){
		// Below Honeycomb nothing is built and only the options menu remains. Otherwise the right
		// header button opens a PopupMenu anchored at the title. It is filled from the same menu
		// resource as the options menu, and the activity then adds its own items. A click goes
		// first to the activity's onOptionsItemSelected, AppsBuilderTabView or
		// AppsBuilderFragmentActivity depending on mode, then to this fragment's handler, whose
		// result is returned.
		if (Utility.hasHoneycomb()){
			ImageView right_btn; 
			View mView;
			if (!tabSlide){
				right_btn = (ImageView)view.findViewById(R.id.right_btn);
				mView = view;
			}else{
				View header;
				// NO_ID falls back to the activity's default header id.
				if (headerId == View.NO_ID)
					headerId = R.id.header;
				// The header is looked up in the activity because in tab-slide mode the fragment's
				// own header is hidden.
				header = getActivity().findViewById(headerId);
				right_btn = (ImageView)header.findViewById(R.id.right_btn);
				mView = header;
			}
			
			right_btn.setVisibility(View.VISIBLE);
			
			final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
			Menu menu= popupMenu.getMenu();
			getActivity().getMenuInflater().inflate(add != null ? R.menu.feedmenu1 : R.menu.feedmenu, menu);
			getActivity().onCreateOptionsMenu(menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) { 
					if (!tabSlide)
						((AppsBuilderTabView)getActivity()).onOptionsItemSelected(item);
					else
						((AppsBuilderFragmentActivity)getActivity()).onOptionsItemSelected(item);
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
}
