/*
 * Shows a feed's items as full-screen, swipeable image pages. The activity parses the items JSON
 * and start index from its intent, loads static button bitmaps that every page shares, and gives
 * the ViewPager a FragmentStatePagerAdapter. Each ItemFragment reads the items back through
 * getItems and downloads its own image in an AsyncTask. Each page offers share, save and info
 * actions on the item at its position, and its prev/next buttons move the pager through the
 * activity. The page shown survives recreation through the saved-state bundle.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrinex.ViewLibrary.ImageViewTouch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderGallerySlider extends FragmentActivity {

	private JSONArray items;
	/**
	 * Static so the static ItemFragment class can read it. Each onCreate overwrites these bitmaps,
	 * which every page shares.
	 */
	private static Bitmap backBitmap;
	private static AppsBuilderApplication app;
	private ViewPager pager;
	private AwesomePagerAdapter awesomeAdapter;
	private static Bitmap shareBitmap;
	private static Bitmap saveBitmap;
	private static Bitmap infoBitmap;
	private static Bitmap next_btn;
	private static Bitmap prev_btn;
	private Boolean isFixedMenu;
	private int index;
	private AppsBuilderGallerySlider context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Set first so every way of closing, the back button included, returns RESULT_OK. The
		// gallery that opened this slider with request code 1 finishes on that result.
		setResult(RESULT_OK);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	    
		setContentView(R.layout.galleryview);
	    
	    app = (AppsBuilderApplication)getApplication();
	    context = this;
	    
	  	isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		// Stores the fixed-menu flags in the application object, so they become app-wide state and
		// not only this screen's.
		app.setFixedMenu(isFixedMenu, getIntent().getBooleanExtra("fixedmenu-grid", false));
		
		// Saved state wins over the intent so recreation keeps the page that was shown. Otherwise
		// the intent's index is used, then 0.
		if(savedInstanceState == null)
			index = getIntent().getIntExtra("index", 0);
		else
			index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));
		    
		try{
			// On bad JSON, items stays null here, and getItems parses the extra again when a page
			// asks.
			items = new JSONArray(getIntent().getStringExtra("items"));
		}catch(JSONException e1){
			e1.printStackTrace();
		}
	    
	    pager = (ViewPager)findViewById(R.id.view_pager);
	    awesomeAdapter = new AwesomePagerAdapter(getSupportFragmentManager());
	    pager.setAdapter(awesomeAdapter);
	    
	    Utility.setAdv(this);
	    JSONObject infos = app.getInfos(context);
	    JSONObject style = new JSONObject();
		try{
			style = infos.getJSONObject("style");
		}catch(JSONException e){
			e.printStackTrace();
		}
		// A missing "style" or "header2_back_img" leaves backBitmap null, and the back button keeps
		// its layout image.
		backBitmap = app.getImage(context, style.optString("header2_back_img", null));
		// System menu icons for the footer actions. setHeaderAndFooter scales them to 40, and the
		// arrows to 30.
		shareBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_share);
		saveBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_save);
		infoBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_info_details);
		prev_btn = BitmapFactory.decodeResource(context.getResources(), R.drawable.prev);
		next_btn = BitmapFactory.decodeResource(context.getResources(), R.drawable.next);
		
		// Runs after setAdapter, so the index refers to a page the pager already has.
		pager.setCurrentItem(index);
	}
	
	public AppsBuilderApplication getApp(){
		return app;
	}
	
	public void next() {
		int current = pager.getCurrentItem();
		// The bound includes items.length(). For example, with 5 items on page 4 this asks for
		// page 5, and ViewPager clamps that back to 4.
		if(current+1 <= items.length())
			pager.setCurrentItem(current+1);
	}
	
	public void prev() {
		int current = pager.getCurrentItem();
		if(current-1 >= 0)
			pager.setCurrentItem(current-1);
	}
	 
	/**
	 * One page per item. It keeps only its position and looks up the item in the activity's array
	 * each time an action runs.
	 */
	public static class ItemFragment extends Fragment {
		
	    private int mNum;
	    private ImageViewTouch im;
	    private Drawable mIcon;
	    private Activity context;
	    private AsyncTask<Integer, Integer, Bitmap> task;
	    private JSONArray items;
	    private ViewStub stub;
	    private View v;

	    public static ItemFragment newInstance(Activity context, int num) {
	    	ItemFragment f = new ItemFragment();
	        Bundle args = new Bundle();
	        args.putInt("num", num);
	        f.setArguments(args);
	        return f;
	    }

	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			context = getActivity();
			// newInstance always supplies "num", so the fallback of 1 applies only to a fragment
			// created without arguments.
			mNum = getArguments() != null ? getArguments().getInt("num") : 1;
			// Goes through getItems rather than the field, because a fragment restored during the
			// activity's super.onCreate runs before the items extra is parsed.
			items = ((AppsBuilderGallerySlider) context).getItems();
		}
			
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			v = inflater.inflate(R.layout.galleryslide, container, false); 
			im = (ImageViewTouch)v.findViewById(R.id.image);
		    // A new download starts every time the view is created; onStop cancels it and onStart
		    // starts it again while the image is missing.
		    task = new DownloadTask().execute(mNum);
		    // Lets this page add imagemenu's entries to the options menu, which
		    // onOptionsItemSelected handles.
		    setHasOptionsMenu(true);
		    setHeaderAndFooter();
		    return v;
		}
		
		private void setHeaderAndFooter(){
			View header = v.findViewById(R.id.header);
			View footer = v.findViewById(R.id.footer);
			Utility.setBackgrounds(context, header, "header2", "bg2", null);
			ImageView left_btn = (ImageView)v.findViewById(R.id.left_btn);
			ImageView share = (ImageView)v.findViewById(R.id.share);
			ImageView save = (ImageView)v.findViewById(R.id.save);
			ImageView info = (ImageView)v.findViewById(R.id.info);
			ImageView previous = (ImageView)v.findViewById(R.id.prev_btn);
			ImageView next = (ImageView)v.findViewById(R.id.next_btn);
		    
		    // Without a configured back image the button keeps its layout image. Either way, a tap
		    // closes the slider.
		    if(backBitmap != null){
				left_btn.setImageBitmap(Utility.resizeBitmap(backBitmap, 40));
			}
		    left_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.finish();
				}
			});
			share.setImageBitmap(Utility.resizeBitmap(shareBitmap, 40));
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share();
				}
			});
			save.setImageBitmap(Utility.resizeBitmap(saveBitmap, 40));
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			}); 
			info.setImageBitmap(Utility.resizeBitmap(infoBitmap, 40));
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					info();
				}
			}); 
			previous.setImageBitmap(Utility.resizeBitmap(prev_btn, 30));
			previous.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((AppsBuilderGallerySlider)getActivity()).prev();
				}
			}); 
			next.setImageBitmap(Utility.resizeBitmap(next_btn, 30));
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((AppsBuilderGallerySlider)getActivity()).next();
				}
			}); 
			footer.setBackgroundColor(Utility.getColor("#ADADAD", 0.2));
			im.setFooter(footer, header);
			im.animateFooterFirstTime();
		}
		
		private void share(){
			try{
		    	// A missing key or a failed save is printed, and the share does nothing.
		    	String title = items.getJSONObject(mNum).getString("title");
				String desc = items.getJSONObject(mNum).getString("description");
				String link = items.getJSONObject(mNum).getString("content");
				String imagePath = app.getImagePath(context, link);
				// Writes the cached image to the media store with zero timestamps, then shares the
				// returned content Uri as the stream.
				Uri uri = Utility.saveMediaEntry(context, imagePath, title, desc, 0, 0, null);
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sharingIntent.setType("image/*");
				startActivity(Intent.createChooser(sharingIntent,"Share using photoshare.example"));
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		}
		
		private void save(){
			try{
				String title = items.getJSONObject(mNum).getString("title");
				String desc = items.getJSONObject(mNum).getString("description");
				// The item's "data" field is its date string, used as the saved image's timestamp.
				String data = items.getJSONObject(mNum).getString("data");
				String link = items.getJSONObject(mNum).getString("content");
				
				// An empty string means now. Otherwise the dash pattern and then the slash pattern
				// of yyyy MM dd HH:mm:ss are tried. If both fail, the current time is used, so
				// date is never null at the save.
				Date date;
				if(data.equals(""))
					date = new Date();
				else{
					DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						date =  formatter.parse(data);
					} catch (Exception e) {
						e.printStackTrace();
						date = null;
					}
					if(date == null){
						formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						try {
							date =  formatter.parse(data);
						} catch (Exception e) {
							e.printStackTrace();
							date = null;
						}
					}
			        if(date == null)
			        	date = new Date(); 
				}
				String imagePath = app.getImagePath(context, link);
				Utility.saveMediaEntry(context, imagePath, title, desc, date.getTime(), 0, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Image " +title+ " has been saved in system Gallery");
				AlertDialog alert = builder.create();
				alert.show();			
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		}
		
		private void info(){
			String info = "No info";
			try {
				// A missing title or description leaves the "No info" message.
				String title = items.getJSONObject(mNum).getString("title");
				String desc = items.getJSONObject(mNum).getString("description");
				info = title + "\n" + desc; 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(info);
			AlertDialog alert = builder.create();
			alert.setCancelable(true);
			alert.show();
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
			inflater.inflate(R.menu.imagemenu, menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
			int id = item.getItemId();
		    // The menu entries and the footer buttons call the same three actions.
		    if (id==R.id.share)
		        share();
		    else if(id==R.id.save)
		        save();
		    else if(id==R.id.info)
		        info();
		    else
		    	return super.onOptionsItemSelected(item);
		    return true;
		}
		
		
		@Override
		public void onStart() {
			super.onStart();
			// A slide whose download onStop cancelled before its image came downloads again.
			if(im == null){
				im = (ImageViewTouch)v.findViewById(R.id.image);
				if(im.getDrawable() == null) task = new DownloadTask().execute(mNum);
			}
		}
		
		@Override
		public void onStop() {
			// cancel(true) interrupts a sleeping retry, which then returns null. Nulling im marks
			// the page for onStart.
			if(task != null)
				task.cancel(true);
			im = null;
			task = null;
			mIcon = null;
			AppsBuilderApplication.dialogCountReset();
			super.onStop();
		}
		
		 /** Download the slide image, retrying a few times */
		private class DownloadTask extends AsyncTask<Integer, Integer, Bitmap> {
			
			@Override
			protected void onPreExecute(){
				// Runs on the UI thread and shows the loading layout. A ViewStub inflates only
				// once: a download restarted by onStart finds the loading layout still shown.
				ViewStub empty = (ViewStub)v.findViewById(android.R.id.empty);
				// Once inflated, the stub is no longer found by id, so a later call skips this and
				// keeps the stub from the first.
				if(empty != null){
					stub = empty;
					stub.inflate();
				}
			}
			
			protected Bitmap doInBackground(Integer... position){
				Bitmap bitmap = null;
				try {
					bitmap = null;
					String content = items.getJSONObject(position[0]).getString("content");
					// Three tries. It sleeps 0 ms after the first and 50 ms after the second, and
					// stops after the third, so a missing image waits about 50 ms in all.
					for(int attempt=0 ; attempt <= 2 ; attempt++){
						bitmap = app.getImage(context, content);
						if(bitmap != null){
							break;
						}
						if(attempt == 2)
							break;
						try {
							Thread.sleep(attempt * 50);
						} catch (InterruptedException e) {
							// An interrupt, as from cancel(true), ends the retries with whatever
							// bitmap is held, here null.
							return bitmap;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap b) {
				// An OutOfMemoryError from building or showing the drawable is caught and shown as
				// a low-memory message, with the spinner hidden.
				try {
                    // Built even for a null bitmap. On null, the loading layout stays up to show
                    // the not-found text, and only its spinner hides. On success, the whole
                    // loading layout hides.
                    mIcon = new BitmapDrawable(getResources(), b);
                    im.setImageDrawable(mIcon);
                    if(b == null){
                    	((TextView)v.findViewById(R.id.message)).setText("Item not found...");
                        ProgressBar pd = (ProgressBar) v.findViewById(android.R.id.progress);
                        pd.setVisibility(View.INVISIBLE);
                    }else{
                    	stub.setVisibility(View.INVISIBLE);
                    }
                } catch (OutOfMemoryError e) {
                	((TextView)v.findViewById(R.id.message)).setText("Low Memory in the device...");
                	ProgressBar pd = (ProgressBar) v.findViewById(android.R.id.progress);
                    pd.setVisibility(View.INVISIBLE);
                }
			}
		}
	}
	
	/**
	 * Creates a fresh ItemFragment for each requested position. The state adapter keeps saved
	 * state, not instances, for pages it drops.
	 */
	public class AwesomePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * current is the last position passed to getItem, and currentPrev is the neighbour it
		 * moved from. -1 means nothing has been requested yet.
		 */
		private int current = -1;
		private int currentPrev = -1;
		
		public AwesomePagerAdapter(FragmentManager fm) {
			super(fm);
		}
	
		@Override
		public int getCount() {
			return items.length();
		}
	
		@Override
		public Fragment getItem(int position) {
			final ItemFragment fragment = ItemFragment.newInstance(context, position);
			// Example: with current at -1, getItem(3) sets currentPrev 2 and current 3. A
			// following getItem(4) for the offscreen neighbour sets currentPrev 3 and current 4.
			if(position < current)
				currentPrev = position + 1;
			else if(position > current)
				currentPrev = position - 1;
			
			current = position;
			return fragment;
		}
	
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// index takes currentPrev unless current equals the item count. Continuing the example
			// with 6 items, index becomes 3. onSaveInstanceState saves the pager's page, not this
			// index.
			if(currentPrev != -1){
				if(current == items.length())
					index = current;
				else
					index = currentPrev;
			}
		}
	
	}
	
	public JSONArray getItems(){
		// Lazy parse for pages that ask before onCreate has parsed the extra. Both exceptions are
		// printed, and null is returned if the extra is missing or bad.
		if(items != null)
			return items;
		else{
			try {
				items = new JSONArray(getIntent().getStringExtra("items"));
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return items;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity reopens the page shown.
		outState.putInt("index", pager.getCurrentItem());
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Re-applies the advert view on return to this screen, only while ads are enabled.
		if(app.isAdvEnabled())
        	Utility.setAdv(this);
	}
}
