package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: server requests, location, navigation between the
 * category screens, page sign-in and logout, and the look of the pages (backgrounds, header,
 * fonts, colours, fixed menu, ad banner, web view options, audio notification, media entries).
 */
public class Utility {

	/**
	 * Sends data form-urlencoded to url and reads the answer.
	 * @param get true sends the data as the query of a GET, false posts it
	 * @return the body of a 200 answer, or null
	 */
	public static String getRemoteFile(String url, HashMap<String, String> data, boolean get) {
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			if (data != null) {
				for (Map.Entry<String, String> e : data.entrySet()) {
					if (query.length() > 0)
						query.append('&');
					query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(get && query.length() > 0 ? url + "?" + query : url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The content of a url (absolute or relative to the server) fetched through the server.
	 * @return the content, or null when the request fails
	 */
	public static String getUrlContent(Activity context, String url) {
		return JSONManager.getData(context, context.getString(R.string.baseurl) + context.getString(R.string.get_url_content), url, null, "html");
	}

	/**
	 * The id of this device for the server: ANDROID_ID, or "unknown".
	 */
	static String deviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}

	/**
	 * Registers this device for the current app on the server (blocking).
	 */
	public static void registerDevice(Activity context) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", deviceId(context));
		data.put("app", String.valueOf(((AppsBuilderApplication) context.getApplication()).getIDApp(context)));
		getRemoteFile(context.getString(R.string.baseurl) + context.getString(R.string.register_device), data, false);
	}

	/**
	 * Sends the GCM registration id of this device to the server (blocking).
	 * @return true when the server answered with result true
	 */
	public static boolean register(Context context, String regId) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", deviceId(context));
		data.put("regid", regId);
		data.put("app", String.valueOf(((AppsBuilderApplication) context.getApplicationContext()).id));
		String body = getRemoteFile(context.getString(R.string.baseurl) + context.getString(R.string.register_push), data, false);
		if (body == null)
			return false;
		try {
			return new JSONObject(body).optBoolean("result", false);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * @return true when the active network is connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The last position known to the application: the Play Services client's when it is
	 * connected, else the newest last known location of the enabled LocationManager providers.
	 * @return the location, or null when none is known
	 */
	public static Location getLocation(Activity context) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
		if (app.mLocationClient != null && app.mLocationClient.isConnected())
			return app.mLocationClient.getLastLocation();
		LocationManager locationManager = app.getLocation(context);
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	/**
	 * @return true when Google Play Services are available
	 */
	public static boolean servicesConnected(Activity context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * @return true from Android 2.2 (Froyo) on
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * @return true from Android 3.0 (Honeycomb) on
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The screens a category opens, by its option.type: {activity, fragment}. The activity is
	 * null for maps and forms; the result is null for an unknown type.
	 */
	private static Class<?>[] getScreens(JSONObject elem) {
		JSONObject option = elem.optJSONObject("option");
		String type = option == null ? "" : option.optString("type", "");
		String urltype = option == null ? "" : option.optString("urltype", "");
		if (type.length() == 0 || (type.equals("xml") && urltype.equals("feeds"))) {
			// Subcategories, or categories filled from a feed
			if (elem.optString("layout").equals("tabslide"))
				return new Class<?>[] {AppsBuilderTabSlideActivity.class, AppsBuilderFragmentCategory.class};
			return new Class<?>[] {AppsBuilderCategory.class, AppsBuilderFragmentCategory.class};
		} else if (type.equals("xml") && urltype.equals("audio")) {
			return new Class<?>[] {AppsBuilderAudio.class, AppsBuilderFragmentAudio.class};
		} else if (type.equals("xml") && urltype.equals("gallery")) {
			return new Class<?>[] {AppsBuilderGallery.class, AppsBuilderFragmentGallery.class};
		} else if (type.equals("xml")) {
			// news and video feeds
			return new Class<?>[] {AppsBuilderFeed.class, AppsBuilderFragmentFeed.class};
		} else if (type.equals("site") || type.equals("html")) {
			return new Class<?>[] {AppsBuilderWebView.class, AppsBuilderFragmentWebView.class};
		} else if (type.equals("contact")) {
			return new Class<?>[] {AppsBuilderContact.class, AppsBuilderFragmentContact.class};
		} else if (type.equals("map")) {
			return new Class<?>[] {null, AppsBuilderFragmentMap.class};
		} else if (type.equals("form")) {
			return new Class<?>[] {null, AppsBuilderFragmentForm.class};
		}
		return null;
	}

	/**
	 * The extras of the screen of a category (the same for the activity and the fragment):
	 * "category" (path), "title", "home" false, "slider", "tabslide" (a tab slide of categories),
	 * and by type "addform", "empty" (feeds), "itype" (galleries), "feedType" (web pages), "formId"
	 * (forms).
	 */
	private static Bundle getExtras(JSONObject elem, ArrayList<Integer> path, Class<?>[] screens) {
		JSONObject option = elem.optJSONObject("option");
		if (option == null)
			option = new JSONObject();
		String type = option.optString("type", "");
		Bundle extras = new Bundle();
		extras.putIntegerArrayList("category", path);
		extras.putString("title", elem.optString("nome", ""));
		extras.putBoolean("home", false);
		extras.putBoolean("slider", elem.optString("layout").equals("slider"));
		extras.putBoolean("tabslide", screens[0] == AppsBuilderTabSlideActivity.class);
		if (type.equals("xml")) {
			extras.putString("addform", option.optString("add", null));
			extras.putBoolean("empty", option.optString("url", "").length() == 0);
			if (option.optString("urltype").equals("gallery"))
				extras.putString("itype", option.optString("itype", null));
		} else if (type.equals("site") || type.equals("html")) {
			extras.putString("feedType", "web");
		} else if (type.equals("form")) {
			extras.putString("formId", option.optString("form", null));
		}
		return extras;
	}

	/**
	 * The Intent of the activity that opens a category (path = its index path).
	 * @return the Intent, or null for map and form categories and unknown types
	 */
	public static Intent getIntent(Activity context, JSONObject elem, ArrayList<Integer> path) {
		Class<?>[] screens = getScreens(elem);
		if (screens == null || screens[0] == null)
			return null;
		Intent intent = new Intent(context, screens[0]);
		intent.putExtras(getExtras(elem, path, screens));
		return intent;
	}

	/**
	 * The fragment that opens a category (path = its index path): a Bundle with "class" (the
	 * fragment's full class name) and the same extras as getIntent.
	 * @return the Bundle, or null for an unknown type
	 */
	public static Bundle getClass(Activity context, JSONObject elem, ArrayList<Integer> path) {
		Class<?>[] screens = getScreens(elem);
		if (screens == null)
			return null;
		Bundle bundle = getExtras(elem, path, screens);
		bundle.putString("class", screens[1].getName());
		return bundle;
	}

	/**
	 * Sends a Message whose data has the boolean "auth".
	 */
	private static void sendAuth(Handler handler, boolean auth) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("auth", auth);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Page sign-in: sends auth true at once when the page has no auth or a sign-in is remembered;
	 * otherwise asks for the credentials and sends the server's verdict (false on Cancel).
	 */
	public static void checkForAuth(Activity context, JSONObject auth, Handler handler) {
		if (auth == null || context.getSharedPreferences(AppsBuilderApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("authUser"))
			sendAuth(handler, true);
		else
			authDialog(context, handler, "", "", false);
	}

	/**
	 * The sign-in dialog. An empty field asks again with the field flagged; filled fields are
	 * checked by the server off the UI thread, and a successful sign-in is remembered.
	 * @param flag true flags the empty fields
	 */
	private static void authDialog(final Activity context, final Handler handler, String user, String pwd, boolean flag) {
		View view = LayoutInflater.from(context).inflate(R.layout.auth, null);
		final EditText usernameView = (EditText) view.findViewById(R.id.username);
		final EditText passwordView = (EditText) view.findViewById(R.id.password);
		usernameView.setHint("Insert Username");
		usernameView.setText(user);
		passwordView.setHint("Insert Password");
		passwordView.setText(pwd);
		if (flag && TextUtils.isEmpty(user))
			usernameView.setError("This field is required");
		if (flag && TextUtils.isEmpty(pwd))
			passwordView.setError("This field is required");

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Login");
		alert.setView(view);
		alert.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String userSet = usernameView.getText().toString();
				final String pwdSet = passwordView.getText().toString();
				if (TextUtils.isEmpty(userSet) || TextUtils.isEmpty(pwdSet)) {
					authDialog(context, handler, userSet, pwdSet, true);
					return;
				}
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("username", userSet);
						data.put("password", pwdSet);
						data.put("app", String.valueOf(((AppsBuilderApplication) context.getApplication()).getIDApp(context)));
						String body = getRemoteFile(context.getString(R.string.baseurl) + context.getString(R.string.auth_url), data, false);
						try {
							return body != null && new JSONObject(body).optBoolean("auth", false);
						} catch (JSONException e) {
							e.printStackTrace();
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean ok) {
						if (ok)
							context.getSharedPreferences(AppsBuilderApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("authUser", userSet).commit();
						sendAuth(handler, ok);
					}
				}.execute();
			}
		});
		alert.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sendAuth(handler, false);
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Tells that the authentication failed; OK closes the activity.
	 */
	public static void authenticationFailedShow(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Authentication failed");
		builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Forgets the page sign-in.
	 * @return true when a sign-in was remembered, i.e. when the page should close
	 */
	public static boolean logout(Activity context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		boolean signedIn = settings.contains("authUser");
		settings.edit().remove("authUser").commit();
		return signedIn;
	}

	/**
	 * Closes the active Facebook session, forgetting its token, and clears the Facebook flag.
	 */
	public static void facebookLogout(Activity context) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
		((AppsBuilderApplication) context.getApplication()).setFacebookPreferences(false);
	}


	/** Channel of the "now playing" notification (API 26+). */
	private static final String AUDIO_CHANNEL = "audio";

	/**
	 * The app JSON's "style" object, or null when the app JSON or its style is missing.
	 */
	private static JSONObject getStyle(Activity activity) {
		JSONObject infos = ((AppsBuilderApplication) activity.getApplication()).getInfos(activity);
		return infos == null ? null : infos.optJSONObject("style");
	}

	/**
	 * Header and page background of an activity: the header is R.id.header (left alone when
	 * headerKey is null), the page is the root of the content view. layoutoption is not read.
	 */
	public static void setBackgrounds(Activity activity, String headerKey, String bgKey, JSONObject layoutoption) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View page = content;
		if (content != null && content.getChildCount() > 0)
			page = content.getChildAt(0);
		applyBackgrounds(activity, headerKey == null ? null : activity.findViewById(R.id.header), headerKey, page, bgKey);
	}

	/**
	 * Same as the activity form for a fragment's view. When the view is the header itself, the
	 * page background goes to the header's parent.
	 */
	public static void setBackgrounds(Activity activity, View view, String headerKey, String bgKey, JSONObject layoutoption) {
		if (view == null)
			return;
		View header;
		View page;
		if (view.getId() == R.id.header) {
			header = view;
			ViewParent parent = view.getParent();
			page = parent instanceof View ? (View) parent : null;
		} else {
			header = view.findViewById(R.id.header);
			page = view;
		}
		applyBackgrounds(activity, headerKey == null ? null : header, headerKey, page, bgKey);
	}

	/**
	 * Style "<headerKey>_bgcolor"/"<headerKey>_bgimg" on the header, "<bgKey>_color"/"<bgKey>_img"
	 * on the page. A colour is set at once; an image, when given, replaces it once loaded.
	 */
	private static void applyBackgrounds(Activity activity, View header, String headerKey, View page, String bgKey) {
		JSONObject style = getStyle(activity);
		if (style == null)
			return;
		if (page != null && bgKey != null)
			setColorOrImage(activity, page, style.optString(bgKey + "_color", ""), style.optString(bgKey + "_img", ""));
		if (header != null && headerKey != null)
			setColorOrImage(activity, header, style.optString(headerKey + "_bgcolor", ""), style.optString(headerKey + "_bgimg", ""));
	}

	private static void setColorOrImage(Activity activity, View view, String color, String img) {
		if (color.length() > 0) {
			try {
				view.setBackgroundColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (img.length() > 0)
			new ImageTask(activity, view, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
	}

	/**
	 * Loads an image through the application's image cache off the UI thread, then sets it as the
	 * view's background or, for an ImageView, as its picture.
	 */
	private static class ImageTask extends AsyncTask<String, Void, Bitmap> {
		private final Activity activity;
		private final View view;
		private final boolean background;

		ImageTask(Activity activity, View view, boolean background) {
			this.activity = activity;
			this.view = view;
			this.background = background;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			return ((AppsBuilderApplication) activity.getApplication()).getImage(activity, urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null)
				return;
			if (background)
				view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
			else
				((ImageView) view).setImageBitmap(bitmap);
		}
	}

	/**
	 * Header of the activity: see setHeader(Activity, View).
	 */
	public static void setHeader(Activity activity) {
		setHeader(activity, activity.getWindow().getDecorView());
	}

	/**
	 * Styles the title ("title" style) and makes left_btn go back: it pops the fragment back
	 * stack when there is one, otherwise it finishes the activity. left_btn shows the style's
	 * back image ("header2_back_img", else "header_back_img") when there is one.
	 */
	public static void setHeader(final Activity activity, View view) {
		if (view == null)
			return;
		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null)
			setFont(activity, title, "title");
		ImageView left_btn = (ImageView) view.findViewById(R.id.left_btn);
		if (left_btn == null)
			return;
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity instanceof FragmentActivity) {
					FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
					if (fm.getBackStackEntryCount() > 0) {
						fm.popBackStack();
						return;
					}
				}
				activity.finish();
			}
		});
		JSONObject style = getStyle(activity);
		if (style != null) {
			String img = style.optString("header2_back_img", "");
			if (img.length() == 0)
				img = style.optString("header_back_img", "");
			if (img.length() > 0)
				new ImageTask(activity, left_btn, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
		}
	}

	/**
	 * Applies the style's "<styleName>_font" (typeface family), "<styleName>_color" and
	 * "<styleName>_size" (sp) to the text view; missing entries leave it as it is.
	 */
	public static void setFont(Activity activity, TextView textView, String styleName) {
		JSONObject style = getStyle(activity);
		if (style == null || textView == null || styleName == null)
			return;
		String font = style.optString(styleName + "_font", "");
		if (font.length() > 0)
			textView.setTypeface(Typeface.create(font, Typeface.NORMAL));
		String color = style.optString(styleName + "_color", "");
		if (color.length() > 0) {
			try {
				textView.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		double size = style.optDouble(styleName + "_size", 0);
		if (size > 0)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) size);
	}

	/**
	 * "#RRGGBB" with an alpha from 0 to 1 as an ARGB int. Throws IllegalArgumentException on a bad
	 * or null colour.
	 */
	public static int getColor(String color, double alpha) {
		if (color == null || color.length() == 0)
			throw new IllegalArgumentException("Unknown color");
		int rgb = Color.parseColor(color);
		int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		return (a << 24) | (rgb & 0x00FFFFFF);
	}

	/**
	 * 0 when the page background (style "bg_color", else "bg2_color") is light or not set, so a
	 * dark foreground shows on it; 1 when it is dark.
	 */
	public static int getForeGroundColorBasedOnBGBrightness(Activity activity) {
		JSONObject style = getStyle(activity);
		if (style == null)
			return 0;
		String bg = style.optString("bg_color", "");
		if (bg.length() == 0)
			bg = style.optString("bg2_color", "");
		if (bg.length() == 0)
			return 0;
		try {
			int c = Color.parseColor(bg);
			double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
			return brightness >= 128 ? 0 : 1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Shows the content and hides the loading view (which may sit inside the content).
	 */
	public static void showContentOrLoadingIndicator(Activity activity, View content, View loading) {
		if (content != null)
			content.setVisibility(View.VISIBLE);
		if (loading != null)
			loading.setVisibility(View.GONE);
	}

	/**
	 * The bitmap scaled to the given width, keeping its aspect ratio; null gives null.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
		if (bitmap == null || bitmap.getWidth() == 0)
			return bitmap;
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Whether a plain ListView (AppsBuilderAdapter.getView) can honour the layout options. It
	 * renders the cells itself (text beside the image, colours, row height); only the grid
	 * container of setGridLayout applies a width under 100%, a fixed row count (with horizontal
	 * paging), a vertical alignment other than top and cell margins. Null options fit a list.
	 */
	public static boolean checkForLayoutList(JSONObject layoutoption) {
		if (layoutoption == null)
			return true;
		if (layoutoption.optInt("width", 100) < 100)
			return false;
		if (layoutoption.optInt("nrows", 0) > 0)
			return false;
		if (!layoutoption.optString("valign", "top").equalsIgnoreCase("top"))
			return false;
		JSONArray margin = layoutoption.optJSONArray("cell_margin");
		if (margin != null) {
			for (int i = 0; i < margin.length(); i++) {
				if (margin.optInt(i, 0) != 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Ad banner of the activity's page: see setAdv(Activity, View).
	 */
	public static void setAdv(Activity activity) {
		setAdv(activity, activity.getWindow().getDecorView());
	}

	/**
	 * With "adv": true in the app JSON, moves the application's banner WebView (created once,
	 * loading baseurl + adv_url) into the FrameLayout R.id.adv of the view and shows it.
	 */
	public static void setAdv(Activity activity, View view) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		JSONObject infos = app.getInfos(activity);
		if (infos == null || !infos.optBoolean("adv", false) || view == null)
			return;
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.adv);
		if (frame == null)
			return;
		WebView adv = app.getAdvWebView();
		if (adv == null) {
			adv = new WebView(activity.getApplicationContext());
			adv.loadUrl(activity.getString(R.string.baseurl) + activity.getString(R.string.adv_url));
			app.setAdvWebView(adv);
		}
		ViewParent parent = adv.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(adv);
		frame.addView(adv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frame.setVisibility(View.VISIBLE);
		app.enableAdv(true);
	}

	/**
	 * Lists the home categories in the menu part of the ActionsContentView (a ListView, or a
	 * 2-column GridView for the grid menu), app.getFixedMenuWidth() dp wide. A tap opens that
	 * category's screen in place of the current one.
	 */
	public static void setFixedMenu(final Activity activity, ActionsContentView view) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		JSONObject infos = app.getInfos(activity);
		if (infos == null || view == null)
			return;
		final JSONArray categories = infos.optJSONArray("categories");
		if (categories == null)
			return;
		ViewGroup menu = view.getActionsLayout();
		menu.removeAllViews();
		// The width is set by the fixed-menu home (layoutoption "fixedmenu_width"); unset keeps the default.
		if (app.getFixedMenuWidth() > 0) {
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, app.getFixedMenuWidth(), activity.getResources().getDisplayMetrics());
			ViewGroup.LayoutParams lp = menu.getLayoutParams();
			if (lp == null)
				lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
			else
				lp.width = width;
			menu.setLayoutParams(lp);
		}

		AbsListView list;
		if (app.isFixedGridMenu()) {
			GridView grid = new GridView(activity);
			grid.setNumColumns(2);
			list = grid;
		} else {
			list = new ListView(activity);
		}
		list.setAdapter(new AppsBuilderAdapter(activity, categories, infos.optJSONObject("layoutoption"), app.fixedMenuLayoutGet(), false));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ArrayList<Integer> path = new ArrayList<Integer>();
				path.add(position);
				try {
					Intent i = Utility.getIntent(activity, categories.getJSONObject(position), path);
					if (i != null) {
						i.putExtra("fixedmenu", true);
						i.putExtra("fixedmenu-grid", app.isFixedGridMenu());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(i);
						activity.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		menu.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * JavaScript on, links kept inside the web view, zoom controls. Both activities are the page
	 * hosting the web view.
	 */
	public static void setWebViewOptions(Activity activity, Activity host, WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient());
	}

	/**
	 * "Now playing" notification with the title; a tap opens AppsBuilderAudioService, which stops
	 * the player.
	 */
	public static void notificationShow(Activity activity, String title) {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(activity, AppsBuilderAudioService.class);
		PendingIntent pi = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(AUDIO_CHANNEL, activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(activity, AUDIO_CHANNEL);
		} else {
			builder = new Notification.Builder(activity);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(activity.getString(R.string.app_name))
			.setContentText(title)
			.setContentIntent(pi);
		nm.notify(AppsBuilderApplication.NOTIFICATION_AUDIO, builder.build());
	}

	/**
	 * Registers an image file in the media store and returns its Uri. From Android 10 on the
	 * store takes no file path, so the file's bytes are copied into the new entry instead.
	 */
	public static Uri saveMediaEntry(Activity activity, String path, String title, String description, long dateTaken, int orientation, Location location) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.MIME_TYPE, path != null && path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		boolean copy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		if (!copy)
			values.put(MediaStore.Images.Media.DATA, path);
		ContentResolver resolver = activity.getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (copy && uri != null && path != null) {
			try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uri;
	}
}
