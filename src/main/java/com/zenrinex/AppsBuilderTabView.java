package com.zenrinex;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Low-panel home: a bottom bar with one tab per home category (at most 5, see
 * AppsBuilderApplication.setTab), each opening its category's fragment in realtabcontent. A
 * tab-slide child (prepareTabSlide) is shown as the pager of AppsBuilderFragmentActivity in place
 * of the content until back is pressed.
 */
public class AppsBuilderTabView extends AppsBuilderFragmentActivity
		implements AppsBuilderApplication.OnPrepareLayoutListener {

	private JSONArray tabs;
	private LinearLayout tabBar;
	private View content;
	private View tabSlideContainer;
	private int tabColor = Color.LTGRAY;
	private int tabBgColor = Color.DKGRAY;
	private int tabSelColor = Color.WHITE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();

		JSONObject auth = null;
		try {
			// The home page is the whole app JSON; a missing "pageoption" leaves auth null.
			auth = app.getInfos(getContext()).getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		/* tabs do not rotate */
		if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Handler authHandler = new AppsBuilderApplication.AuthHandler(getContext());
		Utility.checkForAuth(this, auth, authHandler);
	}

	/** Builds the tab bar from the home categories and opens the first tab. */
	@Override
	public void onPrepareLayout() {
		setContentView(R.layout.tabview);
		content = findViewById(R.id.realtabcontent);
		tabSlideContainer = findViewById(R.id.tabslide_container);
		tabBar = (LinearLayout) findViewById(R.id.tabbar);
		try {
			JSONObject appInfos = app.getInfos(getContext());
			JSONObject style = appInfos.optJSONObject("style");
			if (style != null) {
				tabColor = parseColor(style.optString("tab_color"), tabColor);
				tabBgColor = parseColor(style.optString("tab_bgcolor"), tabBgColor);
				tabSelColor = parseColor(style.optString("tab_selcolor"), tabSelColor);
			}
			tabBar.setBackgroundColor(tabBgColor);
			tabs = appInfos.getJSONArray("categories");
			for (int i = 0; i < tabs.length(); i++)
				addTab(tabs.getJSONObject(i), i);
			if (tabs.length() > 0)
				selectTab(0);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/** Inflates one tab (image and name of the category) into the tab bar. */
	private void addTab(JSONObject cat, int index) {
		View tab = getLayoutInflater().inflate(R.layout.lowpanelitem, tabBar, false);
		tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// Image centred on top, name centred below it.
		ImageView image = (ImageView) tab.findViewById(R.id.image);
		int size = (int) (32 * getResources().getDisplayMetrics().density);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(size, size);
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		image.setLayoutParams(imageParams);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.BELOW, R.id.image);
		tab.findViewById(R.id.text).setLayoutParams(textParams);
		TextView title = (TextView) tab.findViewById(R.id.title);
		title.setText(cat.optString("nome", ""));
		title.setTextSize(12);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		View description = tab.findViewById(R.id.description);
		if (description != null)
			description.setVisibility(View.GONE);
		String img = cat.optString("img", "");
		if (img.length() > 0)
			app.displayImage(img, getContext(), image, index, index);
		tab.setTag(index);
		tab.setClickable(true);
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab((Integer) v.getTag());
			}
		});
		tabBar.addView(tab);
	}

	/**
	 * Opens tab index: clears the back stack and replaces realtabcontent with the category's
	 * fragment (a tab-slide category opens as a tab slide instead).
	 */
	private void selectTab(int index) {
		closeTabSlide();
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The selected tab's name is in tab_selcolor, as TabPageIndicator marks its tab.
		for (int i = 0; i < tabBar.getChildCount(); i++)
			((TextView) tabBar.getChildAt(i).findViewById(R.id.title)).setTextColor(i == index ? tabSelColor : tabColor);
		try {
			ArrayList<Integer> path = new ArrayList<Integer>();
			path.add(index);
			Bundle bundle = Utility.getClass(getContext(), tabs.getJSONObject(index), path);
			if (bundle == null)
				return;
			bundle.putBoolean("home", true);
			if (bundle.getBoolean("tabslide", false)) {
				prepareTabSlide(bundle);
				return;
			}
			Fragment fragment = Fragment.instantiate(getContext(), bundle.getString("class"), bundle);
			fm.beginTransaction().replace(R.id.realtabcontent, fragment).commit();
			fm.executePendingTransactions();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the children of the tab-slide category in bundle's "category" path as the tab-slide
	 * pager, in place of realtabcontent. Back returns to the content; a tab (bundle's "home")
	 * keeps the home header, with no back button.
	 */
	public void prepareTabSlide(Bundle bundle) {
		boolean home = bundle.getBoolean("home", false);
		ArrayList<Integer> path = bundle.getIntegerArrayList("category");
		try {
			infos = app.getCategory(getContext(), path);
			categories = infos.getJSONArray("child");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		category = new ArrayList<Integer>();
		if (path != null)
			category.addAll(path);
		isHome = false;
		bundles.clear();
		names.clear();
		fragments.clear();
		curr = -1;

		content.setVisibility(View.GONE);
		tabSlideContainer.setVisibility(View.VISIBLE);
		View header = tabSlideContainer.findViewById(R.id.header);
		Utility.setBackgrounds(getContext(), tabSlideContainer, home ? "header" : "header2", home ? "bg" : "bg2", infos.optJSONObject("layoutoption"));
		Utility.setHeader(getContext(), header);
		((TextView) header.findViewById(R.id.title)).setText(infos.optString("nome", ""));
		header.findViewById(R.id.left_btn).setVisibility(home ? View.INVISIBLE : View.VISIBLE);
		header.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setData();
	}

	/** Hides the tab slide, removing its pages, and shows realtabcontent again. */
	private void closeTabSlide() {
		if (tabSlideContainer.getVisibility() == View.VISIBLE) {
			if (pager != null)
				pager.setAdapter(null);
			tabSlideContainer.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}
	}

	/** Back from a tab slide returns to the content it was opened from. */
	@Override
	public void onBackPressed() {
		if (tabSlideContainer != null && getSupportFragmentManager().getBackStackEntryCount() > 0)
			closeTabSlide();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (tabSlideContainer != null && tabSlideContainer.getVisibility() == View.VISIBLE)
			updatePopup();
	}

	/** Home menu only: fragments add their own items to their popups before calling this. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.homemenu, menu);
		MenuItem facebookMenuItem = menu.findItem(R.id.facebook_logout);
		facebookMenuItem.setEnabled(!TextUtils.isEmpty(getText(R.string.facebook_app)));
		MenuItem logoutMenuItem = menu.findItem(R.id.logout);
		logoutMenuItem.setEnabled(app.isLogout());
		return true;
	}

	/** "#RRGGBB" to a colour, or def when empty or invalid. */
	private int parseColor(String value, int def) {
		try {
			return Utility.getColor(value, 1);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	private AppsBuilderTabView getContext() {
		return this;
	}
}
