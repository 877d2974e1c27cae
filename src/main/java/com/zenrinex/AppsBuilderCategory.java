/*
 * Shows one page of a category tree as a list, a grid or a bottom panel, chosen from the page's
 * JSON description. onCreate looks up the page in the application by the index path in the
 * "category" extra and passes the page's auth options to Utility.checkForAuth. onPrepareLayout,
 * the application's prepare-layout callback, then picks the layout, builds the views and adapter,
 * and loads the children either from the page JSON or from a feed on a background task. Both load
 * paths end in setData, which binds the shared categories array to the adapter. A tap appends the
 * item's index to the path and opens the next page, and this page finishes when that page returns
 * RESULT_OK.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class AppsBuilderCategory extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener{
	private AppsBuilderApplication app;
	private JSONObject infos;
	/**
	 * Children of this page, assigned in onPrepareLayout or DownloadTask and read by setData and
	 * categoryClick; null until one of them runs.
	 */
	private JSONArray categories;
	
	private String title;
	/**
	 * Layout name, null until onPrepareLayout fills it, so setLayout and setData must run after
	 * it.
	 */
	private String layout;
	private JSONObject layoutoption;
	private boolean isHome;
	private ProgressBar progressBar;
	private TextView progressMessage;
	private AppsBuilderAdapter adapter;
	/**
	 * Index path from the root to this page; categoryClick clones it and appends the tapped
	 * position for the child page.
	 */
	private ArrayList<Integer> category;
	private JSONObject feed;

	/**
	 * Progress view with spinner and message, shown while there are no items and reused by setData
	 * for the empty state.
	 */
	private LinearLayout emptyView;
	
	private ActionsContentView viewActionsContentView;

	private Boolean isFixedMenu;
	
	private final String LOG_TAG = "AppsBuilderCategory";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication) getApplication();
        
        isHome = getIntent().getBooleanExtra("home", false);
        category = new ArrayList<Integer>();
		// Without the extra the path stays empty.
		ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra("category");
		if (categoryIds != null)
			category.addAll(categoryIds);
		
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		// The fixed-menu flags reach the application before the page lookup and before any layout
		// is built.
		app.setFixedMenu(isFixedMenu,getIntent().getBooleanExtra("fixedmenu-grid", false));
		
		infos = app.getCategory(getContext(),category);
		JSONObject auth = null;
		try {
			// A missing "pageoption" raises JSONException and a null page raises
			// NullPointerException; both leave auth null.
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			auth = null;
			e.printStackTrace();
		}
		
		if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The auth result comes back through a handler bound to this activity.
		Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
        Utility.checkForAuth(AppsBuilderCategory.this, auth, handler);
    }

	private void setLayout() {
		// A list layout that Utility rejects for these options falls back to "list1". For example,
		// "list3" rejected becomes "list1" and then takes the grid/list1 branch below.
		if (layout.startsWith("list") && !Utility.checkForLayoutList(layoutoption)) {
			layout = "list1";
		}
		
		if (layout.startsWith("lowpanel")) {
			setContentView(R.layout.lowpanelview);
			// With a fixed menu, fixedmenuview replaces the content view and the page layout is
			// placed inside the ActionsContentView instead.
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.lowpanelview);
			}
			
			if (isFixedMenu) {
				Utility.setFixedMenu(this,viewActionsContentView);
			}
			try {
				// JSONObject.put returns the same object, so these lines force the panel geometry:
				// one full-width row, pinned bottom-left, scrolling horizontally. They overwrite
				// any of these keys the page set.
				layoutoption = layoutoption.put("width", 100);
				layoutoption = layoutoption.put("halign", "left");
				layoutoption = layoutoption.put("nrows", 1);
				layoutoption = layoutoption.put("valign", "bottom");
				layoutoption = layoutoption.put("scroll", "horizontal");
				layoutoption = layoutoption.put("row_height", 100);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Created with no items; setData builds a fresh adapter with the loaded items.
			adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, null, layoutoption,R.layout.lowpanelitem,false);

			// The progress view goes into the android.R.id.empty container, shown until setData
			// swaps in the content.
			emptyView = (LinearLayout) getLayoutInflater().inflate( R.layout.progress_dialog, (ViewGroup) findViewById(android.R.id.empty), false);		
			ViewGroup root = ((ViewGroup)findViewById (android.R.id.empty));	
			root.addView(emptyView);
		} else if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
			setContentView(R.layout.lowpanelview);
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.lowpanelview);
			}
			
			if (isFixedMenu) {
				Utility.setFixedMenu(this,viewActionsContentView);
			}
			if (layout.startsWith("grid")) { 
				adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, null, layoutoption,R.layout.lowpanelitem,false);
			} else {
				adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, null, layoutoption,R.layout.listitem,false);
			}
			emptyView = (LinearLayout) getLayoutInflater().inflate( R.layout.progress_dialog, (ViewGroup) findViewById(android.R.id.empty), false);		
			ViewGroup root = ((ViewGroup)findViewById (android.R.id.empty));	
			root.addView(emptyView);
		} else {
			setContentView(R.layout.listview);
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.listview);
			}
			
			if (isFixedMenu) {
				Utility.setFixedMenu(this,viewActionsContentView);
			}
			// In the list branch the progress view sits inside R.id.items and becomes the list's
			// empty view, so it shows while the adapter has no rows.
			emptyView = (LinearLayout) getLayoutInflater().inflate( R.layout.progress_dialog, (ViewGroup) findViewById(R.id.items), false);
			ViewGroup root = ((ViewGroup)findViewById(R.id.items));
			root.addView(emptyView);
			// categories is still unset here because onPrepareLayout assigns it after setLayout,
			// and setData supplies the items later.
			adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, categories, layoutoption,R.layout.listitem,false);
			if (layoutoption != null) {
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if (layoutoption.has("bgcolor")) {
						String bgcolor = layoutoption.getString("bgcolor");
						// A missing "bgalpha" defaults to 1. The colour is applied only when
						// "bgcolor" is present.
						double opacity = layoutoption.optDouble("bgalpha", 1);
						adapter.setBgColor(Utility.getColor(bgcolor,opacity),bgscheme);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setEmptyView(emptyView);
		}
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
		// Picks the spinner drawable variant that contrasts with the background, based on the
		// value Utility reports.
		if (Utility.getForeGroundColorBasedOnBGBrightness(this) == 0) {
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
		}
		else
		{
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
		}
		progressMessage = (TextView) emptyView.findViewById(R.id.message);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Only home or fixed-menu pages get the menu. Facebook logout is enabled only when the
    	// facebook_app string is non-empty.
    	if (isHome || isFixedMenu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.homemenu, menu);
	        menu.findItem(R.id.facebook_logout).setEnabled((!TextUtils.isEmpty(getContext().getText(R.string.facebook_app))));
	        menu.findItem(R.id.logout).setEnabled(app.isLogout());
	        return true;
    	} else {
    		return super.onCreateOptionsMenu(menu);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
    	// Handle item selection
        int id = item.getItemId();
        if (id == R.id.facebook_logout) {
            Utility.facebookLogout(AppsBuilderCategory.this);
        	finish();
        } else if (id == R.id.logout){
        	if (Utility.logout(getContext())) {
        		finish();
            }
        } else if (id == R.id.reload){
        	// With CLEAR_TOP, if the splash activity is already in the task, every activity above
        	// it is closed.
        	Intent i = new Intent(getBaseContext(),AppsBuilderSplash.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        } else if (id == R.id.info){
			// Local variables shadow the fields: the dialog shows the application-wide "info"
			// text, not this page's.
			AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
			JSONObject infos = app.getInfos(getContext());
			try {
				String info = infos.getString("info");
		    	AlertDialog.Builder builder = new AlertDialog.Builder(AppsBuilderCategory.this);
		    	builder.setMessage(info);
		    	AlertDialog alert = builder.create();
		    	alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
        	ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }
    
    @Override
	public void onStop() {
    	super.onStop();
    	AppsBuilderApplication.dialogCountReset();
    }
    
    public void categoryClick(int position) {
    	@SuppressWarnings("unchecked")
		ArrayList<Integer> cat = (ArrayList<Integer>) category.clone();
    	cat.add(position);
    	JSONObject elem;
    	try {
			elem = categories.getJSONObject(position);
			// Utility.getIntent may return null for an element, and then the tap does nothing.
			Intent i = Utility.getIntent(AppsBuilderCategory.this, elem, cat);
			if (i != null) {
				// Children of a fixed-menu page inherit the fixed-menu flags and are opened with
				// CLEAR_TOP.
				if (layout.equalsIgnoreCase("fixedmenu") || layout.equalsIgnoreCase("fixedmenu-grid")) {
						i.putExtra("fixedmenu", true);
						if (layout.equalsIgnoreCase("fixedmenu-grid")) {
							i.putExtra("fixedmenu-grid", true);
						}
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				// Request code 3 is matched in onActivityResult, which closes this page when the
				// child returns RESULT_OK.
				startActivityForResult(i, 3); //go to subcategory activity, waiting ridirection
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	categoryClick(position);
	}
        
	@Override
	public void onClick(View v) {
		// Grid and panel cells must carry their Integer position as the view tag.
		int position = (Integer)v.getTag();
		categoryClick(position);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Alpha changes only apply from Honeycomb on. Returning false lets the event still reach
		// the click listeners.
		if (((event.getAction() & MotionEvent.ACTION_DOWN) <= 0) && ((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0)) {
			if (Utility.hasHoneycomb()) {
				v.setAlpha(0.4f);
			}
		} else {
			if (Utility.hasHoneycomb()) {
				v.setAlpha(1);
			}
		}
		v.invalidate();
		return false;
	}
	
	private AppsBuilderCategory getContext(){
		return AppsBuilderCategory.this;
	}
	
	public void onActionsButtonClick(View view){
		// viewActionsContentView is assigned only on fixed-menu pages, so this toggle depends on
		// that layout.
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showActions();
		}
	}
	
	/**
	 * Does no background work. It just defers setData until after the current UI work, so locally
	 * held children go through the same path as a feed load.
	 */
	private class SimulateDownloadTask extends AsyncTask<Void, Void, Boolean> {
	    
	    @Override
	    protected Boolean doInBackground(final Void... args) {
	    	return true;
	    }
	 
	    @Override
	    protected void onPostExecute(final Boolean success) {
	        if (success) {
	            setData();
	        }
	    }    
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		
		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray items = null;
			// Reset before the fetch, so a failed fetch leaves an empty list rather than an earlier
			// one, and setData shows "Item empty...".
			categories = new JSONArray();
			// Resetting categories first means a failed fetch leaves an empty array rather than an
			// older one.
			try {
				// The feed request is built from the page info and the device location that
				// Utility returns.
				feed = JSONManager.getFeed(AppsBuilderCategory.this,infos,Utility.getLocation(getContext()));
				categories = feed.getJSONArray("items");
				// The fetched items are registered with the application under this page's path.
				// categoryClick later reads them from categories by position.
				app.addTree(AppsBuilderCategory.this, category, categories);
				items = categories;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Returns null on failure, but onPostExecute ignores the result and reads categories
			// instead.
			return items;
		}

		@Override
		protected void onPostExecute(JSONArray items) {
			setData();
		}
	}
	
	public void setData() {
		// With items, Utility switches between content and progress view. With none, the spinner
		// is hidden and the message tells the user the list is empty.
		if (categories.length() > 0) {
			Utility.showContentOrLoadingIndicator(getContext(), findViewById(R.id.items) , emptyView);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		// Panel and grid layouts get a fresh adapter on each call that lays out its own cells in
		// the content root. This activity is their click listener, handled by onClick through the
		// view tags.
		if (layout.startsWith("lowpanel")) {
			adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, null, layoutoption,R.layout.lowpanelitem,false);
			adapter.setItems(categories);
			adapter.setGridLayout(this, getWindow().getDecorView().findViewById(android.R.id.content), layout,this);
		} else if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
			if (layout.startsWith("grid")) { 
				adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, null, layoutoption,R.layout.lowpanelitem,false);
			} else {
				adapter = new AppsBuilderAdapter(AppsBuilderCategory.this, null, layoutoption,R.layout.listitem,false);
			}
			adapter.setItems(categories);
			adapter.setGridLayout(getContext(), getWindow().getDecorView().findViewById(android.R.id.content), layout,getContext());
		} else {
			// The list branch reuses the adapter from setLayout and only fills and attaches it.
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			adapter.setItems(categories);
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
	super.onActivityResult(requestCode, resultCode, data);
	// When a child page ends with RESULT_OK this page finishes too, so the close passes back up
	// the chain.
	if ( requestCode == 3 && resultCode == RESULT_OK ) {
	    finish();
	}
	}

	@Override
	public void onPrepareLayout() {
		// Reads the page's name, layout and options, with null for anything absent.
		title = infos.optString("nome", null);
		layout = infos.optString("layout", null);
		layoutoption = infos.optJSONObject("layoutoption");
		
		// A page with no layout uses the app-wide layout, except that a global lowpanel becomes
		// "list". For example, global "lowpanel2" gives "list", which setLayout may turn into
		// "list1".
		String glayout = app.getInfos(getContext()).optString("layout", "list");
		if (layout == null) {
			if (glayout.startsWith("lowpanel")) {
				layout = "list";
			} else {
				layout = glayout;
			}
		}
		// setLayout must run before the header, title and button lookups because it sets the
		// content view they search.
		setLayout();
		// Only a home page without a fixed menu uses the "header"/"bg" pair; every other page uses
		// "header2"/"bg2".
		if (isHome) {
			if (isFixedMenu) {
				Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
			} else {
				Utility.setBackgrounds(this, "header", "bg", layoutoption);
			}
		} else {
			Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
		}
		Utility.setHeader(this);
		
		ImageView right_btn = (ImageView) findViewById(R.id.right_btn);
		
		// On home and fixed-menu pages the right button opens the same home menu as a popup on
		// Honeycomb and later, and the left button is hidden. Other pages hide the right button
		// instead.
		if (isHome || isFixedMenu) {
			if (Utility.hasHoneycomb()) {
		        final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
		        Menu menu = popupMenu.getMenu();
		    	MenuInflater inflater = getMenuInflater();
		    	inflater.inflate(R.menu.homemenu, menu);
		    	menu.findItem(R.id.logout).setEnabled(app.isLogout());
		    	menu.findItem(R.id.facebook_logout).setEnabled((!TextUtils.isEmpty(getContext().getText(R.string.facebook_app))));
		    	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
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
			findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
		} else {
			right_btn.setVisibility(View.INVISIBLE);
		}
		if (title != null) {
			TextView t = (TextView) findViewById(R.id.title);
	        t.setText(title);
		}
		Utility.setAdv(this);
		try {
			// A home page outside tab mode takes its children from "categories". A fixed-menu home
			// opens the child at the "autoopen" index (default 0) and finishes, so that child
			// takes its place.
			if (isHome && !app.isTab()) {
	    		categories = infos.getJSONArray("categories");
	    		if (layout.equalsIgnoreCase("fixedmenu") || layout.equalsIgnoreCase("fixedmenu-grid")) {
	    			// The fixed-menu width defaults to 250 when "fixedmenu_width" is absent.
	    			app.setFixedMenuWidth(layoutoption.optInt("fixedmenu_width", 250));
	    			int autoopen = layoutoption.optInt("autoopen", 0);
	    			categoryClick(autoopen);
	    			finish();
	    		} else {
		    		SimulateDownloadTask task = new SimulateDownloadTask();
		    		task.execute();
	    		}
	    	} else {
	    		// Other pages load from a feed only when option.type is "xml" and option.urltype
	    		// is "feeds"; otherwise they use the "child" array.
	    		JSONObject option = infos.optJSONObject("option");
	    		boolean isFeeds = false;
	    		if (option != null) {
		    		String type = option.optString("type", null);
		    		if (type != null) {
		    			if (type.equals("xml") && option.optString("urltype").equals("feeds")) {
		    				isFeeds = true;
		    			}
		    		}
	    		}
	    		if (isFeeds) {
					  new DownloadTask().execute(new String[]{option.getString("url")});
	    		} else {
			    	categories = infos.getJSONArray("child");
		    		SimulateDownloadTask task = new SimulateDownloadTask();
		    		task.execute();
	    		}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Reapplies the ad view when returning to this page, but only if ads are enabled.
		if (app.isAdvEnabled()) {
			Utility.setAdv(AppsBuilderCategory.this);
		}
	}
}
