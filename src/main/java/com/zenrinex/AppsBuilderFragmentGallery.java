package com.zenrinex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed fragment whose items open in AppsBuilderGallerySlider. The feed download starts only after
 * the view's first layout pass.
 */
public class AppsBuilderFragmentGallery extends AppsBuilderFragmentFeed {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		app = (AppsBuilderApplication) getActivity().getApplication();
		category = new ArrayList<Integer>();
		ArrayList<Integer> categoryIds = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home", false);
		if(categoryIds != null){
			category.addAll(categoryIds);
		}
		infos = app.getCategory(getActivity(), category);
		
		formId = getArguments().getString("addform");
		tabSlide = getArguments().getBoolean("tabslide");
		headerId = getArguments().getInt("headerid", View.NO_ID);
		if (infos != null) {
			title = infos.optString("nome", "");
			layout = infos.optString("layout", "list");
			option = infos.optJSONObject("option");
			layoutoption = infos.optJSONObject("layoutoption");
			url = option.optString("url", null);
			add = option.optString("add", null);
			showImage = option.optBoolean("img", true);
			formLabel = option.optString("addformlabel", null);
		}		
		
		feed = null;
		feedAdapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.feedlistitem, true); 
		feedAdapter.setImageKey("thumb", false, 70);
		
		setLayout(inflater, container);		
		
		// Outside tab slide mode this fragment owns its header. In tab slide mode the header is
		// hidden and the home button lives in the activity's layout.
		if(!tabSlide){
			if(title != null){
				TextView titleView = (TextView) view.findViewById(R.id.title);
				titleView.setText(title);
			}	
			
			if(isHome)
				Utility.setBackgrounds(getActivity(), view.findViewById(R.id.header), "header", "bg", layoutoption);
			else
				Utility.setBackgrounds(getActivity(), view.findViewById(R.id.header), "header2", "bg2", layoutoption);
			
			Utility.setHeader(getActivity(), view.findViewById(R.id.header));	
			
			if(isHome){
				view.findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
		}
		else{
			view.findViewById(R.id.header).setVisibility(View.GONE);
			
			if(isHome){
				Utility.setBackgrounds(getActivity(), view.findViewById(R.id.header), null, "bg", layoutoption);
				getContext().findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
			}
			else
				Utility.setBackgrounds(getActivity(), view.findViewById(R.id.header), null, "bg2", layoutoption);
		}	
		
		setPopupMenu();	
		
		// The slider flag is only read in onPostExecute, after the download finishes.
		slider = false;
		if(getArguments().getBoolean("slider", false))
			slider = true;
		
		return view;
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		// In tab slide mode the shared header menu must be rebuilt for this fragment
		if(tabSlide)
			setPopupMenu();
	}
	
	@Override
	public void init(){
		if (view.getViewTreeObserver().isAlive()) {
	        // The listener removes itself on the first layout callback, so the download runs once
	        // per init call.
	        view.getViewTreeObserver().addOnGlobalLayoutListener(
	                new ViewTreeObserver.OnGlobalLayoutListener() {
	                    // We check which build version we are using.
	                    @Override
	                    public void onGlobalLayout() {
	                       // removeOnGlobalLayoutListener exists only from API 16, so older
	                       // releases use the earlier name.
	                       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	                           view.getViewTreeObserver()
	                                   .removeGlobalOnLayoutListener(this);
	                       } else {
	                           view.getViewTreeObserver()
	                                   .removeOnGlobalLayoutListener(this);
	                       }
	                       DownloadTask downloadTask = new DownloadTask();
	               		   downloadTask.execute(url);
	                    }
	               });			
	        // init runs from the sign-in check's message, which may come after the view's layout
	        // pass: ask for another one so the listener fires.
	        view.requestLayout();
		}
	}
	
	@Override
	protected void setLayout(LayoutInflater inflater, ViewGroup container){
		// With an itype other than "pdf", this method inflates nothing. The grid item layout is
		// only applied when itype is absent.
		String itype = getArguments().getString("itype");
		if(itype != null){
			if(itype.equalsIgnoreCase("pdf"))
				super.setLayout(inflater, container);
		}
		else{
			super.setLayout(inflater, container);
			if (layout.startsWith("grid")) 
				feedAdapter.setLayout(R.layout.galleryitem);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View clickedView, final int position, long id){
		// The rows shown (the feed's items or a search result) and the clicked index are passed,
		// so the slider can page through them starting at position.
		Intent intent = new Intent(getContext(), AppsBuilderGallerySlider.class);
		intent.putExtra("items", items.toString());
		intent.putExtra("index", position);
		intent.putExtra("title", title);
		startActivity(intent);
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		/** This task's own feed, which onPostExecute stores in the fragment. */
		private JSONObject feed;

		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray items = null;
			
			try{
				// feed and items are the task's own until onPostExecute stores them, so a tap or a
				// search meanwhile reads the ones shown. On a JSONException or a failed fetch (no
				// feed), items stays null and setData receives null.
				feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
			}
			catch(JSONException je){je.printStackTrace();}
			
			return items;
		}

		@Override
		protected void onPostExecute(JSONArray items) {	
			AppsBuilderFragmentGallery.this.feed = feed;
			AppsBuilderFragmentGallery.this.items = items;
			// In slider mode this fragment pops itself off the back stack and opens the slider at
			// item 0 instead of showing the list; without items it shows the empty list.
			if(slider && items != null){
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
				onItemClick(null, null, 0, 0);
			}
			else
				setData(items);
		}		
	}

	private Activity getContext(){
		return getActivity();
	}
	
	
}
