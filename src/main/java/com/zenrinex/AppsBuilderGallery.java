package com.zenrinex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery feed screen. With the "slider" extra it shows no list: once the feed loads it opens
 * item 0 in the full-screen slider and closes itself. A feed that fails shows the empty list.
 */
public class AppsBuilderGallery extends AppsBuilderFeed{

	private final String LOG_TAG = "AppsBuilderGallery";
	private AsyncTask<String, Integer, JSONArray> task;
	private AppsBuilderApplication app;
	private boolean slider;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication)getApplication();
		slider = false;
		if(getIntent().getBooleanExtra("slider", false))
			slider = true;
	}
	
	@Override
	public void init(){
		task = new DownloadTask().execute(url);
	}
	
	/**
	 * With an "itype" extra, only "pdf" applies the parent layout and any other value applies
	 * none. Without it, grid layouts switch the item view to galleryitem.
	 */
	protected void setLayout(){
		String itype = getIntent().getStringExtra("itype"); 
		if(itype != null){
			if(itype.equalsIgnoreCase("pdf"))
				super.setLayout();
		}else{
			super.setLayout();
			if(layout.startsWith("grid"))
				feedAdapter.setLayout(R.layout.galleryitem);
		}
			
	}
	
	@Override
	protected void itemClick(int position){
		// items holds the rows shown, i.e. the feed's items or a search result.
		Intent intent = new Intent(getContext(), AppsBuilderGallerySlider.class);
		intent.putExtra("items", items.toString());
		intent.putExtra("index", position);
		intent.putExtra("title", title);
		// In slider mode without a fixed menu it starts for result, so the slider's RESULT_OK
		// reaches onActivityResult and closes this screen too. The request code 1 must match
		// the check there.
		if(slider && !app.isFixedMenu())
			startActivityForResult(intent, 1);
		else
			startActivity(intent);
	}
	
	private Activity getContext(){
		return this;
	}
	
	public void onPrepareLayout(){
		formId = getIntent().getStringExtra("addform");
		if(infos != null){
			title = infos.optString("nome", "");
			layout = infos.optString("layout", "list");
			option = infos.optJSONObject("option");
			layoutoption = infos.optJSONObject("layoutoption");
			
			// When infos is present it must hold an "option" object, because every field below is
			// read from it.
			url = option.optString("url", null);
			add = option.optString("add", null);
			showImage = option.optBoolean("img", true);
			formLabel = option.optString("addformlabel", null);
		}
		feed = null;
		feedAdapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.feedlistitem, true);
		feedAdapter.setImageKey("thumb", false, 70);
		feedAdapter.setAdjustViewBounds(true);
		
		setLayout();
		if(title != null){
			TextView t = (TextView)findViewById(R.id.title);
			t.setText(title);
		}
		if(isHome){
			if(isFixedMenu)
				Utility.setBackgrounds(this, "header2", "bg", layoutoption);
			else
				Utility.setBackgrounds(this, "header", "bg", layoutoption);
		} else {
			Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
		}
		Utility.setHeader(this);
		if(isHome){
			findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
		}
		setPopupMenu();	
		Utility.setAdv(this);
		
		// The "empty" extra shows the empty view and skips init, so task stays null; onDestroy
		// checks for that.
		if(getIntent().getBooleanExtra("empty", false)){
			Utility.showContentOrLoadingIndicator(getContext(), getContext().findViewById(R.id.items), emptyView);
		}else{
			init();
		}
		if(isFixedMenu)
			Utility.setFixedMenu(getContext(), viewActionsContentView);
			
		slider = false;	
		if(getIntent().getBooleanExtra("slider", false))
			slider = true;
		
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the download thread if it is still running.
		if(task != null)
			task.cancel(true);
		if(feedAdapter != null)
			feedAdapter = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 1 && resultCode == Activity.RESULT_OK)
	        finish();
	}
	
	 /** Download data */
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		/** This task's own feed, which onPostExecute stores in the activity. */
		private JSONObject feed;
		
		protected JSONArray doInBackground(String... urls) {
			JSONArray items = null;
			try {
				// feed and items are the task's own until onPostExecute stores them, so a tap or a
				// search meanwhile reads the ones shown. On JSONException or a failed fetch (no
				// feed) items stays null and setData receives null.
				feed = JSONManager.getFeed(getContext(),  infos, Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
					
			}catch(JSONException e){
				e.printStackTrace();
			}
			return items;
		}
		
		@Override
		protected void onPostExecute(JSONArray items) {
			AppsBuilderGallery.this.feed = feed;
			AppsBuilderGallery.this.items = items;
			// Slider mode passes position 0 as a click, then finishes so the list never stays on
			// screen. Without items it shows the empty list instead.
			if(slider && items != null){
				onItemClick(null, null, 0, 0);
				progressBar.setVisibility(View.INVISIBLE);
				getContext().finish();
			}else{
				setData(items);
			}
		}
	}
	
}
