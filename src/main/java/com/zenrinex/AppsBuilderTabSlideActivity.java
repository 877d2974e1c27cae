package com.zenrinex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the children of a category, or the items of its feed, as tabs. The layout is
 * built in onPrepareLayout, the OnPrepareLayoutListener callback.
 */
public class AppsBuilderTabSlideActivity extends AppsBuilderFragmentActivity
		implements AppsBuilderApplication.OnPrepareLayoutListener {
	private final String LOG_TAG = "AppsBuilderTabSlideActivity";
	private ActionsContentView viewActionsContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		app = (AppsBuilderApplication) getApplication();

		/* home page? */
		isHome = getIntent().getBooleanExtra("home", false);

		/* retrieve the necessary parameters */
		try{
			category = new ArrayList<Integer>();
			ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra(
					"category");
			if (categoryIds != null)
				category.addAll(categoryIds);
			
			infos = app.getCategory(getContext(), category);
		}catch (NullPointerException e1){
			e1.printStackTrace();
		}
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		app.setFixedMenu(isFixedMenu, getIntent().getBooleanExtra("fixedmenu-grid", false));
		JSONObject auth = null;
		try {
			// A missing "pageoption" throws JSONException, and a null infos throws
			// NullPointerException. Either way auth stays null when passed to checkForAuth.
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(NullPointerException e1){
			auth = null;
			e1.printStackTrace();
		}
		/* tab non ruotabili */
		if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		/* instantiate the listener */
		Handler authHandler = new AppsBuilderApplication.AuthHandler(getContext());
		Utility.checkForAuth(this, auth, authHandler);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	updatePopup();
    }

    @Override
	public void onPrepareLayout() {
		// With the fixed menu, the tab layout is placed inside the ActionsContentView instead of
		// being the whole content view. The header lookups below need the content view to be set
		// first.
		if (isFixedMenu) {
			setContentView(R.layout.fixedmenuview);
			viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
			viewActionsContentView.setLayout(R.layout.tabslide);
		} else {
			setContentView(R.layout.tabslide);
		}
		if (isFixedMenu) {
			/* fixed menu */
			View fixedHeader = getContext().findViewById(R.id.header);
			/* hide menu button */
			View menuButton = fixedHeader.findViewById(R.id.left_btn);
			// The fixed menu replaces the slide-in menu, so its header button is hidden.
			menuButton.setVisibility(View.GONE);
			Utility.setFixedMenu(getContext(), viewActionsContentView);
		}
		Utility.setBackgrounds(getContext(), "header", "bg", infos.optJSONObject("layoutoption"));
		Utility.setHeader(this, findViewById(R.id.header));
		if (isHome) {
			// On the home page, INVISIBLE hides the menu button but still keeps its space in the
			// header.
			findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
		}
		
		/* set the title */
		String title = infos.optString("nome", "");

		if (title != null) {
			TextView txt = (TextView) getContext().findViewById(R.id.title);
			txt.setText(title);
		}

		if (isHome) {
			/* home page */
			try {
				categories = infos.getJSONArray("categories");
				setData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			/* not an home page */
			try {
				// The feed path is taken only when option has type "xml" and urltype "feeds".
				// Every other case reads the "child" array.
				boolean isFeeds = false;
				JSONObject option = infos.optJSONObject("option");
				if (option != null) {
					String type = option.optString("type", null);
					/* there are option */
					if (type != null && type.equals("xml")
							&& option.optString("urltype").equals("feeds"))
						isFeeds = true;
				}
				if (isFeeds) {
					/*
					 * the content is load on the basis of the feed then parses
					 * the output and finally prepares the layout
					 */
					DownloadTask task = new DownloadTask();
					// option is non-null here, because isFeeds can only be true when option
					// exists.
					task.execute(new String[] { option.getString("url") });
				} else { // se non vi è l'attributo url si suppone siano pagine
					// interne
					categories = infos.getJSONArray("child");
					setData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown())
			viewActionsContentView.showContent();
		else
			viewActionsContentView.showActions();
	}
	private FragmentActivity getContext() {
		return this;
	}
	/* build options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		
		getMenuInflater().inflate(R.menu.homemenu, menu);
		
		// Disabilito o abilito il menu in base a alla configurazione
		MenuItem facebookMenuItem = menu.findItem(R.id.facebook_logout);
		facebookMenuItem.setEnabled( !TextUtils.isEmpty(getContext().getText(R.string.facebook_app) ));
		
		MenuItem logoutMenuItem = menu.findItem(R.id.logout);
		logoutMenuItem.setEnabled(app.isLogout() );
		
		return true;
	}

	/* implements the action for each item of the options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret = true;
		int id = item.getItemId();
		if (id == R.id.logout) {
			/*
			 * logout and closing this activity, it should automatically go to
			 * the previous activity, the login activity
			 */
			if (Utility.logout((this)))
				finish();

		} else if (id == R.id.reload) {
			/* reload of the application */
			Intent i = new Intent(this.getBaseContext(), AppsBuilderSplash.class);
			// do not store the previous activities, because the app should be
			// reset
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
		} else if(id == R.id.info){
			AppsBuilderApplication app = (AppsBuilderApplication) this.getApplication();
			JSONObject infos = app.getInfos(this);
			
			 try {
				 /* get the info about the app from the JSON infos app */
				String info = infos.optString("info");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if(info!=null && info.length()>0)
					builder.setMessage(info);
				else
					builder.setMessage("no info");
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		/* loading feeds, the async task's get the feeds */
		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray jsonArray = null;
			// categories is cleared before the fetch. onPostExecute ignores its result and calls
			// setData, which reads this field, so setData also runs, with no tabs, after a failed
			// download.
			categories = new JSONArray();

			try {
				/* get the url */

				feed = JSONManager.getFeed(
						getContext(),
						infos,
						Utility.getLocation(getContext())); // l'aggiunta della
															// coordinate di
															// posizione
															// momentanea
															// effettua la
															// ricerca delle
															// news nei dintorni

				categories = feed.getJSONArray("items");
				app.addTree(getContext(), category, categories);
				jsonArray = categories;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonArray;

		}

		@Override
		protected void onPostExecute(JSONArray result) {
			/* set the layout */
			setData();
		}

	}

}
