package com.zenrinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
 * Activity form of AppsBuilderFragmentFeed: a news or video feed as a list or grid whose items open
 * as news, in-app page or outside link. onCreate sets a loading list page and checks the page
 * sign-in; the page is fitted to the layout and filled in onPrepareLayout. AppsBuilderAudio and
 * AppsBuilderGallery extend it.
 */
public class AppsBuilderFeed extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener {

	protected AppsBuilderApplication app;
	protected JSONObject infos;
	protected JSONObject option;
	protected JSONObject layoutoption;
	protected String layout;
	protected String url;
	protected String add;
	protected String formLabel;
	protected String formId;
	protected String title;
	protected boolean showImage;
	protected boolean isHome;
	protected boolean isFixedMenu;
	protected ArrayList<Integer> category;
	protected JSONObject feed;
	/** The items shown, i.e. the feed's items or a search result. */
	protected JSONArray items;
	protected AppsBuilderAdapter feedAdapter;
	protected LinearLayout emptyView;
	protected ProgressBar progressBar;
	protected TextView progressMessage;
	protected ActionsContentView viewActionsContentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		isHome = getIntent().getBooleanExtra("home", false);
		category = new ArrayList<Integer>();
		ArrayList<Integer> categoryIds = getIntent().getIntegerArrayListExtra("category");
		if (categoryIds != null)
			category.addAll(categoryIds);
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
		app.setFixedMenu(isFixedMenu, getIntent().getBooleanExtra("fixedmenu-grid", false));
		infos = app.getCategory(this, category);
		JSONObject auth = null;
		try {
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The list page shows loading while the sign-in is checked. AppsBuilderAudio anchors its
		// controller to its header at once, and an image gallery keeps it (see its setLayout).
		setPage(R.layout.listview);
		Utility.checkForAuth(this, auth, new AppsBuilderApplication.AuthHandler(this));
	}

	@Override
	public void onPrepareLayout() {
		formId = getIntent().getStringExtra("addform");
		title = infos.optString("nome", "");
		layout = infos.optString("layout", "list");
		option = infos.optJSONObject("option");
		layoutoption = infos.optJSONObject("layoutoption");
		url = option.optString("url", null);
		add = option.optString("add", null);
		showImage = option.optBoolean("img", true);
		formLabel = option.optString("addformlabel", null);
		feedAdapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.feedlistitem, true);
		feedAdapter.setImageKey("thumb", false, 70);

		setLayout();
		((TextView) findViewById(R.id.title)).setText(title);
		Utility.setBackgrounds(this, isHome && !isFixedMenu ? "header" : "header2", isHome ? "bg" : "bg2", layoutoption);
		Utility.setHeader(this);
		if (isHome)
			findViewById(R.id.left_btn).setVisibility(View.INVISIBLE);
		setPopupMenu();
		Utility.setAdv(this);
		// With "empty" set, the content is shown without loading any data.
		if (getIntent().getBooleanExtra("empty", false))
			Utility.showContentOrLoadingIndicator(this, findViewById(R.id.items), emptyView);
		else
			init();
		if (isFixedMenu)
			Utility.setFixedMenu(this, viewActionsContentView);
	}

	/** Grid and "list1" layouts use lowpanelview, whose cells the adapter builds itself. */
	private boolean isGrid() {
		return layout.startsWith("grid") || layout.equalsIgnoreCase("list1");
	}

	/**
	 * Sets the page (inside the fixed menu when there is one) with its empty view and spinner;
	 * a listview page also gets its ListView wired.
	 */
	private void setPage(int page) {
		if (isFixedMenu) {
			setContentView(R.layout.fixedmenuview);
			viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
			viewActionsContentView.setLayout(page);
		} else
			setContentView(page);
		boolean list = page == R.layout.listview;
		ViewGroup root = (ViewGroup) findViewById(list ? R.id.items : android.R.id.empty);
		emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, root, false);
		root.addView(emptyView);
		if (list) {
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			listView.setEmptyView(emptyView);
		}
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
		// A result of 0 selects the dark spinner drawable.
		if (Utility.getForeGroundColorBasedOnBGBrightness(this) == 0)
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
		else
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
		progressMessage = (TextView) emptyView.findViewById(R.id.message);
	}

	/**
	 * Fits the page to the layout: grid and "list1" layouts swap the list page set in onCreate for
	 * lowpanelview, lists get the feed's keys and cell colour.
	 */
	protected void setLayout() {
		if (layout.startsWith("list") && !Utility.checkForLayoutList(layoutoption))
			layout = "list1";
		feedAdapter.setShowImage(showImage);
		if (isGrid()) {
			setPage(R.layout.lowpanelview);
			feedAdapter.setLayout(layout.startsWith("grid") ? R.layout.feedgriditem : R.layout.listitem);
		} else {
			feedAdapter.setTitleKeys("title", "feed_title");
			feedAdapter.setDescriptionKeys("description", "feed_desc");
			if (layoutoption != null && layoutoption.has("bgcolor")) {
				try {
					feedAdapter.setBgColor(Utility.getColor(layoutoption.getString("bgcolor"), layoutoption.optDouble("bgalpha", 1.0)),
							layoutoption.optString("bgscheme"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Shows items (null counts as none); an empty list swaps the spinner for a message. */
	protected void setData(JSONArray items) {
		if (items == null)
			items = new JSONArray();
		this.items = items;
		if (items.length() > 0)
			Utility.showContentOrLoadingIndicator(this, findViewById(R.id.items), emptyView);
		else {
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		feedAdapter.setItems(items);
		feedAdapter.setCellChild(infos.optJSONObject("cell_default"));
		if (isGrid())
			feedAdapter.setGridLayout(this, findViewById(android.R.id.content), layout, this);
		else
			((ListView) findViewById(android.R.id.list)).setAdapter(feedAdapter);
	}

	/** Downloads the feed, then shows its items. */
	public void init() {
		new DownloadTask().execute();
	}

	private class DownloadTask extends AsyncTask<Void, Void, JSONArray> {
		/** The fetched feed; onPostExecute stores it, so a tap meanwhile reads the one shown. */
		private JSONObject feed;

		@Override
		protected JSONArray doInBackground(Void... params) {
			try {
				feed = JSONManager.getFeed(AppsBuilderFeed.this, infos, Utility.getLocation(AppsBuilderFeed.this));
				return feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			AppsBuilderFeed.this.feed = feed;
			setData(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		itemClick(position);
	}

	@Override
	public void onClick(View v) {
		// Grid cells are tagged with their Integer position.
		int position = (Integer) v.getTag();
		onItemClick(null, null, position, position);
	}

	/**
	 * Opens the item by its "show": "link" outside the app, "insidelink" as an in-app page,
	 * "none" not at all, anything else as news or video in AppsBuilderWebView.
	 */
	protected void itemClick(int position) {
		try {
			JSONObject item = items.getJSONObject(position);
			String show = item.optString("show", "insidelink");
			if (show.equals("none"))
				return;
			// A "slider" layout without a fixed menu always opens the feed viewer.
			if (layout.equalsIgnoreCase("slider") && !app.isFixedMenu())
				show = "content";

			Intent intent;
			if (show.equals("link")) {
				intent = new Intent(Intent.ACTION_VIEW);
				String content = item.optString("content", "");
				if (content.length() > 0)
					intent.setDataAndType(Uri.parse(url), content);
				else
					intent.setData(Uri.parse(item.getString("link")));
			} else {
				intent = new Intent(this, AppsBuilderWebView.class);
				intent.putExtra("category", category);
				if (show.equals("insidelink")) {
					intent.putExtra("url", item.getString("link"));
					intent.putExtra("feedType", "web");
					intent.putExtra("title", item.getString("title"));
					intent.putExtra("cache", option.optBoolean("cache", false));
				} else {
					// The viewer pages through the items shown, so "index" points at this item even
					// after a search; the feed itself keeps all its items.
					app.setFeed(new JSONObject(feed, new String[] { "infos" }).put("items", items));
					intent.putExtra("index", position);
					if (option.optString("urltype").equalsIgnoreCase("video")) {
						AppsBuilderWebView.seekTo = -1;
						intent.putExtra("feedType", "video");
					} else
						intent.putExtra("feedType", "news");
					intent.putExtra("title", title);
				}
			}
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(add != null ? R.menu.feedmenu1 : R.menu.feedmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh)
			init();
		else if (id == R.id.search)
			search();
		else if (id == R.id.add) {
			Bundle bundle = new Bundle();
			bundle.putString("formId", formId);
			bundle.putString("firstopen", "yes");
			bundle.putBoolean("slider", getIntent().getBooleanExtra("slider", false));
			bundle.putIntegerArrayList("category", category);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, Fragment.instantiate(this, AppsBuilderFragmentForm.class.getName(), bundle))
					.addToBackStack(null).commit();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Asks for a text and shows the feed items whose title, description, content or date contain
	 * it, ignoring case; an empty text shows them all again.
	 */
	private void search() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle("Search").setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (feed == null)
							return;
						String value = input.getText().toString().toLowerCase();
						try {
							JSONArray all = feed.getJSONArray("items");
							JSONArray found = new JSONArray();
							String[] keys = { "title", "description", "content", "data" };
							for (int i = 0; i < all.length(); i++) {
								JSONObject it = all.getJSONObject(i);
								for (String key : keys) {
									if (it.optString(key, "").toLowerCase().contains(value)) {
										found.put(it);
										break;
									}
								}
							}
							setData(found);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** The header's right button opens the options menu as a popup. */
	public void setPopupMenu() {
		if (Utility.hasHoneycomb()) {
			final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
			onCreateOptionsMenu(popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupMenu.show();
				}
			});
		}
	}

	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown())
			viewActionsContentView.showContent();
		else
			viewActionsContentView.showActions();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dims a grid cell while it is pressed; returning false lets the click through.
		if ((event.getAction() & MotionEvent.ACTION_DOWN) <= 0 && (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0) {
			if (Utility.hasHoneycomb())
				v.setAlpha(0.4f);
		} else {
			if (Utility.hasHoneycomb())
				v.setAlpha(1f);
		}
		v.invalidate();
		return false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Takes the shared banner back from the page that showed it last.
		if (app.isAdvEnabled())
			Utility.setAdv(this);
	}
}
