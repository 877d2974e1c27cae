/*
 * Shows a page's contact entries as a list and opens each one with the matching system handler.
 * onCreate looks up the page by the index path and runs the auth check the same way category pages
 * do. onPrepareLayout reads option.values into the list adapter, using each entry's "name" as
 * title and "value" as description. A tap turns the entry's type into a URI scheme and sends an
 * ACTION_VIEW intent.
 */
package com.zenrinex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderContact extends Activity implements AdapterView.OnItemClickListener, AppsBuilderApplication.OnPrepareLayoutListener {
	private AppsBuilderApplication app;
	/**
	 * Contact entries from option.values; onItemClick reads "type" and "value" from them by
	 * position.
	 */
	private JSONArray items;
	private ArrayList<Integer> category;
	JSONObject infos;
	private ActionsContentView viewActionsContentView;

	private Boolean isFixedMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication) getApplication();
            
        category = new ArrayList<Integer>();
		ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra("category");
		if (categoryIds != null)
			category.addAll(categoryIds);
		
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		app.setFixedMenu(isFixedMenu,getIntent().getBooleanExtra("fixedmenu-grid", false));
		
		infos = app.getCategory(getContext(),category);
		JSONObject auth = null;
		try {
			// Only JSONException is caught; a missing "pageoption" leaves auth null.
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
		Utility.checkForAuth(AppsBuilderContact.this, auth, handler);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			JSONObject it = items.getJSONObject(position);
			String type = it.getString("type");
			String value = it.getString("value");
			String url = value;
			// The type picks the URI scheme; for example, phone "123" becomes "tel:123". Any other
			// type uses the value as is, so it must already be a full URI.
			if (type.equals("phone")) {
				url = "tel:" + value;
			} else if (type.equals("sms")) {
				url = "sms:" + value;
			} else if (type.equals("mail")) {
				url = "mailto:" + value;
			} else if (type.equals("map")) {
				// Map entries open a Google Maps query built from the encoded value.
				url = "http://maps.google.com/?q=" + Uri.encode(value);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// If no app handles the URI, the ActivityNotFoundException is logged and nothing is
			// shown.
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private AppsBuilderContact getContext() {
		return AppsBuilderContact.this;
	}
	
	public void onActionsButtonClick(View view){
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showActions();
		}
	}

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
	super.onActivityResult(requestCode, resultCode, data);
	if ( requestCode == 3 && resultCode == RESULT_OK ) {
	    finish();
	}
	}

	@Override
	public void onPrepareLayout() {
		setContentView(R.layout.listview);
		if (isFixedMenu) {
			// With a fixed menu, fixedmenuview replaces the content view and the list layout is
			// placed inside the ActionsContentView.
			setContentView(R.layout.fixedmenuview);
			viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
			viewActionsContentView.setLayout(R.layout.listview);
		}
		try {
			// If "option" or "values" is missing, the list gets no adapter, but the title, ads,
			// backgrounds and header below are still set.
			items = infos.getJSONObject("option").getJSONArray("values");
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setOnItemClickListener(getContext());
			JSONObject layoutoption = infos.optJSONObject("layoutoption");
			AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getContext(), items, layoutoption,R.layout.listitem,false);
			if (layoutoption != null) {
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if (layoutoption.has("bgcolor")) {
						String bgcolor = layoutoption.getString("bgcolor");
						double opacity = layoutoption.optDouble("bgalpha", 1);
						feedAdapter.setBgColor(Utility.getColor(bgcolor,opacity),bgscheme);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			feedAdapter.setTitleKeys("name", "feed_title");
			feedAdapter.setDescriptionKeys("value", "feed_desc");
			feedAdapter.setContactImg(true);
			listView.setAdapter(feedAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// optString with a non-null fallback never returns null, so the title is always set, to ""
		// when "nome" is absent.
		String title = infos.optString("nome", "");
		if (title != null) {
			TextView t = (TextView) findViewById(R.id.title);
	        t.setText(title);
		}
		JSONObject layoutoption = infos.optJSONObject("layoutoption");
		Utility.setAdv(getContext());
		Utility.setBackgrounds(getContext(), "header2", "bg2", layoutoption);
		Utility.setHeader(this);
		if (isFixedMenu) {
			Utility.setFixedMenu(this,viewActionsContentView);
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		if (app.isAdvEnabled()) {
			Utility.setAdv(AppsBuilderContact.this);
		}
	}

    @Override
	public void onStop() {
    	// The dialog counter is reset before the superclass stop runs.
    	AppsBuilderApplication.dialogCountReset();
    	super.onStop();
    }
    
}
