/*
 * Holds process-wide state shared by the app's screens: the parsed app JSON (infos) with its
 * category tree, a reference-counted progress dialog, one MediaPlayer, an ImageManager, layout and
 * menu flags, and values kept in preferences. Screens reach it by casting getApplication().
 * getInfos loads the local JSON on first use, restores the app id from preferences and, for the
 * lowpanel layout, lets setTab regroup the top categories, which reads the tree back through
 * getInfos. getCategory and addTree walk that tree by a list of indexes. Location setup connects a
 * Play services client and, when services are missing, listens to LocationManager for 30 seconds,
 * with GPS fixes setting gpsTimeDifference.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * GPS fix time minus device clock in milliseconds, written by onLocationChanged; positive when
	 * the GPS time is ahead, zero until a GPS fix arrives.
	 */
	public static long gpsTimeDifference;
	public static final int NOTIFICATION_AUDIO = 1;
	private final String LOG_TAG = "AppsBuilderApplication";
	private static WebView advWebView = null;
	/**
	 * The dialog and its counter are only read or changed inside synchronized blocks on
	 * lockObject, so the static dialog methods can be called from several threads.
	 */
	static volatile ProgressDialog dialog;
	static volatile int dialogCount;
	public static dialogLock lockObject = new dialogLock();
	
	/**
	 * One private preferences file holds both the facebookAuth flag and the appId value.
	 */
	static final String SHARED_PREFERENCES = "com.zenrinex.SHARED_PREFERENCES";

	public boolean isTab;
	public boolean isSlideTab;
	public boolean noLandscape;
	/**
	 * Stays null until setFixedMenu is passed true; isFixedMenu() reads null as false.
	 */
	private Boolean isFixedMenu;
	private Boolean isFixedGridMenu = false;
	private int fixedMenuLayout;
	private int fixedMenuWidth;
	
	public int id;
	private boolean advEnable = false;
	private MediaPlayer player = new MediaPlayer();
	public LocationClient mLocationClient;
	private LocationManager locationManager;
	public ImageManager imageManager;
	private JSONObject infos;
	private JSONObject feed;
	private boolean logoutButton;
	private AsyncTask<Void, Void, Void> mRegisterTask;


	/**
	 * Cancels any shown dialog and zeroes the count whatever the number of pending loads, so a
	 * later progressDialogSet starts a fresh dialog.
	 */
	public static void dialogCountReset() {
		synchronized (lockObject) {
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
			dialogCount = 0;
		}
	}

	/**
	 * Each caller adds one to the count and only the first, when no dialog exists, shows it; pair
	 * every call with one progressDialogDismiss.
	 */
	public static void progressDialogSet(Activity context)
	{
		synchronized (lockObject) {
			if (dialog == null) {
				dialogCount = 0;
				dialog = ProgressDialog.show(context, "", "Loading UI.", true);
				dialog.setCancelable(true);		
			}
			dialogCount += 1;
		}
	}

	/**
	 * Closes the dialog only when the last pending caller dismisses: after two progressDialogSet
	 * calls the count is 2, the first dismiss leaves 1 and the dialog open, the second reaches 0
	 * and cancels it.
	 */
	public static void progressDialogDismiss() 
	{
		synchronized (lockObject) {
			dialogCount -= 1;
			if (dialogCount == 0) {
				dialog.cancel();
				dialog = null;
			}
		}
	}

	/**
	 * When app start set facebook shared preferences
	 * @param  boolean authentication - Facebook authentication flag
	 */
	public void setFacebookPreferences(boolean authentication) 
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("facebookAuth", authentication);

		editor.commit();
	}

	/**
	 * Get the facebook auth status
	 * @return boolean - true or false
	 */
	public boolean getFacebookAuthenticate() 
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	/**
	 * Set app id in shared preferences
	 * @param Activity context - Application Context
	 */
	public void setIDApp(Activity context, int id) 
	{
		this.id = id;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// getIDApp returns the field assigned just above, so the new id is what gets stored.
		editor.putInt("appId", getIDApp(context));

		editor.commit();
	}

	/**
	 * Get the app id
	 * @param  Activity context - Application Context
	 * @return int - app id
	 */
	public int getIDApp(Activity context) 
	{
		return id;
	}

	public void setAdvWebView(WebView adv)
	{
		advWebView = adv;
	}

	public WebView getAdvWebView()
	{
		return advWebView;
	}

	public boolean isAdvEnabled() 
	{
		return advEnable;
	}

	public void enableAdv(boolean enabled)
	{
		advEnable = enabled;
	}
	
	public void setLocationClient(Activity context)
	{
		final AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();

		// This application object is both the connection and the failure listener; those callbacks
		// are empty, so connecting triggers no further work here.
		mLocationClient = new LocationClient(this,this,this);
		mLocationClient.connect();

		// Get the location update if service not available
		if (!Utility.servicesConnected(context))
		{
			Log.i("XXXXXX", "SERVICES not found");

			LocationManager locationManager =  app.getLocation(context);

			try
			{
				// Only enabled providers are listed; updates come at most every 30000 ms with a
				// minimum distance of 0, so any movement qualifies.
				List<String> lista = locationManager.getProviders(true);

				if (lista.contains(LocationManager.NETWORK_PROVIDER))

					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, app);

				// GPS is requested only when the gps string resource is exactly "1" and the
				// provider is enabled; the network provider needs no flag.
				if (getString(R.string.gps).equals("1")) 
				{      
					if (lista.contains(LocationManager.GPS_PROVIDER)) 
					{
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, app);
					}
				}


				// Timer a 30 sec for removing the locationManager update
				new Thread(new Runnable() {
					public void run() {
						try {
							// After 30 seconds, or earlier if interrupted, the app listener is
							// removed, which stops both network and GPS updates because both used
							// the same listener.
							Thread.sleep(30000);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						LocationManager locMgr = null;

						if ((locMgr = app.getLocation(context)) != null)
							locMgr.removeUpdates(app);
					}
				}).start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	public LocationManager getLocation(Activity activity)
	{
		// Created once from the first activity's system service and reused by every later caller.
		if ( locationManager == null )
		{
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		}
		
		return locationManager;
	}



	public void onTrimMemory(int Level)
	{
		super.onTrimMemory(Level);
	}

	@Override
	public void onStatusChanged(String provider, int status,
			Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// Only GPS fixes count; a fix stamped 10000 ms read when the clock shows 9000 ms stores
		// +1000.
		if (location.getProvider().equalsIgnoreCase(
				LocationManager.GPS_PROVIDER)) {
			long gpsTime = location.getTime();
			gpsTimeDifference = gpsTime - System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns the cached infos when set; otherwise loads it, and returns null when loading ends in
	 * a NullPointerException.
	 */
	public JSONObject getInfos(Activity context) {
		AppsBuilderApplication app = ((AppsBuilderApplication)context.getApplication());
		
		JSONObject appJSONLocal = null;
		
		if ( infos == null ) {
			// Restores the stored app id, 0 when none was saved, before the JSON is read.
			setIDApp(context, getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("appId", 0));
			
			try {
				appJSONLocal = JSONManager.getAppJSONLocal(context);
				app.setInfos(appJSONLocal);
				
				// lowpanel turns on the tab regrouping in setTab; tabslide sets both flags, which
				// leaves the categories as they are; any other layout changes nothing.
				if ( infos.optString("layout",  "").equals("lowpanel"))
					app.setTab(context, true, false);
				else if ( infos.optString("layout",  "").equals("tabslide"))
					app.setTab(context, true, true);
			} catch (NullPointerException e) {
				// A missing local JSON shows up as a NullPointerException when infos is read, so
				// null is returned and infos stays empty for the next call to retry.
				appJSONLocal = null;
				e.printStackTrace();
			}
		}
		else
			appJSONLocal = infos;
		
		return appJSONLocal;
	}
	
	public void setInfos(JSONObject infos) {
		this.infos = infos;
	}
	
	public MediaPlayer getPlayer() {
		// Recreated lazily so callers always get a player; the same instance is handed to every
		// screen.
		if (player == null)
			player = new MediaPlayer();
		
		return player;
	}
	
	public void stopPlayer() {
		if (player != null) {
			// Stops without releasing, so the same player can be reset and used again by the audio
			// screen.
			player.stop();
		}
	}
	
	public void createImageManager(Activity context) {
		// Built once, with the first activity passed in, then shared by all image methods.
		if ( imageManager == null ) {
			imageManager = new ImageManager(context);
		}
	}
	
	public void displayImage(String url, Activity context, ImageView image, int id, int cache) {
		createImageManager(context);
		
		imageManager.displayImage(url, context, image, id, cache);
	}
	
	public void fetchImage(String url, Activity context) {
		ImageManager.getBitmap(url, false);
	}
	
	public Bitmap getImage(Activity context, String url) {
		createImageManager(context);
		
		return imageManager.getImage(context, url);
	}
	
	public String getImagePath(Activity context, String url) {
		createImageManager(context);
		
		return imageManager.getImagePath(context, url);
	}
	
	public Drawable getDrawable(Activity context, String url) {
		createImageManager(context);
		
		// Uses the activity's resources so the bitmap gets that screen's density.
		return new BitmapDrawable(context.getResources(),getImage(context,url));
	}
	
	public void fetchImage(String url, Activity context, int width) {
		createImageManager(context);
		
		imageManager.displayImage(url, context, null, width);
	}
	
	/**
	 * position is a path of indexes: [2, 0] returns categories[2].child[0]; a null or empty path
	 * returns the whole infos object, and a JSON or null error returns null.
	 */
	public JSONObject getCategory(Activity context, ArrayList<Integer> position) {
		JSONObject currentCategory = null;
		JSONArray categories = null;
		
		if ( position != null && position.size() != 0 )
		{
			try {
				try {
						categories = getInfos(context).getJSONArray("categories");
						int i;
						// The loop stops one short of the end, so i is left on the last index,
						// which picks the final object in the innermost array.
						for ( i = 0; i < position.size() - 1; i++ )
							categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
						
						currentCategory = categories.getJSONObject(position.get(i));
						
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			currentCategory = getInfos(context);
		}		
		
		return currentCategory;
	}

	/**
	 * Walks the same index path as getCategory and replaces that node's child array; a null or
	 * empty path changes nothing.
	 */
	public void addTree(Activity context, ArrayList<Integer> position, JSONArray ncategories) 
	{
		JSONArray categories = null;
		
		if ( position != null && position.size() != 0 ) {
			
			try {
				categories = getInfos(context).getJSONArray("categories");
				
				int i;
				for ( i = 0; i < position.size() - 1; i++ )
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				
				// put overwrites any existing child array of that node.
				categories.getJSONObject(position.get(i)).put("child", ncategories);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isTab() {
		return isTab;
	}

	/**
	 * Check if landscape is enable
	 * @return true if landscape is disable, false if enable
	 */
	public boolean noLandscape() {
		return noLandscape;
	}

	/**
	 * Set the flag to enable or disable landscape
	 * @param noLandscape true to disable, false to enable
	 */
	public void setNoLandscape(boolean noLandscape)
	{
		this.noLandscape = noLandscape;
	}

	public boolean isBackPhysicalAvailable() {
		// True only below API level 14.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * Sets the tab flags; only for lowpanel without tabslide does it regroup the top categories so
	 * at most five tabs remain.
	 */
	public void setTab(Activity context, boolean lowpanel, boolean tabslide) 
	{
		isTab = lowpanel;
		isSlideTab = tabslide;

		if ( isTab && ! tabslide ) 
		{
			JSONArray originalCategories;
			JSONArray tabcategories = new JSONArray(); 

			try {
				originalCategories = getInfos(context).getJSONArray("categories");
				String optionimg = getInfos(context).getJSONObject("style").optString("moreimg", "");

				// With seven categories the first four stay and a fifth "more" entry holds the
				// other three; five or fewer are copied unchanged.
				if ( originalCategories.length() > 5 )
				{
					int i = 0; 

					for ( i = 0; i < originalCategories.length() && i < 4; i++ )
						tabcategories.put(originalCategories.get(i));  

					JSONArray morechilds = new JSONArray();  
					for ( i = 4; i < originalCategories.length(); i++ )
						morechilds.put(originalCategories.get(i)); 

					JSONObject more = new JSONObject();	

					// The synthetic entry uses the same keys as a real category, with a list
					// layout, empty option objects and the style's moreimg as its image.
					more.put("nome", "more");
					more.put("descrizione", "");
					more.put("img", optionimg);
					more.put("imgsize", "60");
					more.put("layout", "list");
					more.put("option", new JSONObject());
					more.put("layoutoption", new JSONObject());
					more.put("pageoption", new JSONObject());
					more.put("child", morechilds);

					tabcategories.put(more);  
				}
				else for ( int i = 0; i < originalCategories.length(); i++ )
					tabcategories.put(originalCategories.get(i));

				// Replaces the tree in infos itself, so a second call finds at most five entries
				// and copies them unchanged.
				getInfos(context).put("categories", tabcategories);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public void setFeed(JSONObject feed) {
		this.feed = feed;
	}

	public JSONObject getFeed() {
		return feed;
	}

	/**
	 * Registers the device for push messages: with no stored registration id it asks GCM to
	 * register with sender_id, otherwise it sends the existing id to the server in the background.
	 */
	public void setGCM(final Activity context, final String sender_id) 
	{
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(context);

		// Check if regid already presents
		if ( regId.equals("") ) 
			GCMRegistrar.register(context, sender_id); 
		else {
			// Kept in a field while running and cleared in onPostExecute.
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// If the server does not accept the id, the device unregisters from GCM, so a
					// later call registers afresh.
					boolean registered = Utility.register(context, regId);

					if (!registered) 
						GCMRegistrar.unregister(context);

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}

			};

			mRegisterTask.execute(null, null, null);
		}
	}

	public void setLogout(boolean enable) {
		logoutButton = enable;
	}

	public boolean isLogout() {
		return logoutButton;
	}
	
	/**
	 * Show the exception dialog and close the activity on Ok button
	 * @param Activity context - Application context
	 */
	public static void ErrorNotify(final Activity context) 
	{
		new AlertDialog.Builder(context)
		.setTitle("")
		.setIcon(context.getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setMessage("Error retrieving data")
		.setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// Closes the failing screen, then opens the tab home screen with activities above
				// it cleared, flagged as home with an empty title.
				context.finish();
				// Launch Home Activity
				Intent i = new Intent(context, AppsBuilderTabView.class);
				// Clear the Activities above the home
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				// FLAG the Intent to restart the home
				i.putExtra("home", true);
				// Set the home title to ""
				i.putExtra("title", "");
				context.startActivity(i);
			}
		})
		.create()		
		.show(); 
	}
	
	/**
	 * Flags are only ever set to true here, never back to false; the layout is the grid item for
	 * grid menus and the list item otherwise.
	 */
	public void setFixedMenu(Boolean isFixed, Boolean isGridMenu) {
		if (isFixed)
			this.isFixedMenu = true;
		
		if (isGridMenu) {
			this.isFixedGridMenu = true;
			
			fixedMenuLayout = R.layout.lowpanelitem;
		}
		else {
			fixedMenuLayout = R.layout.action_list_item;
		}
	}
	
	public void setFixedMenuWidth(int Width) {
		fixedMenuWidth = Width;
	}
	
	public int getFixedMenuWidth() {
		return fixedMenuWidth;
	}
	
	public boolean isFixedGridMenu() {
		// Reads a null flag as false.
		return isFixedGridMenu == null ? false : isFixedGridMenu;
	}
	
	public boolean isFixedMenu() {
		return isFixedMenu == null ? false : isFixedMenu;
	}
	
	public int fixedMenuLayoutGet() {
		return fixedMenuLayout;
	}
	
	/**
	 * Google Play Services Client methods
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
	}

	@Override
	public void onDisconnected() {
				
	}
	
	public interface OnPrepareLayoutListener 
	{
		public void onPrepareLayout();
	}
	
	public interface FragmentInterface 
	{
		public void setPopupMenu();
	}
	
	public static class AuthHandler extends Handler 
	{
		Activity context;
		OnPrepareLayoutListener mCallback;
		
		/**
		 * The activity itself must implement OnPrepareLayoutListener; the rethrown exception names
		 * it.
		 */
		public AuthHandler(Activity ctx) 
		{
        	context = ctx;
        	
        	try 
        	{
                mCallback = (OnPrepareLayoutListener) ctx;
            } catch (ClassCastException e) {
                throw new ClassCastException(ctx.toString() + " must implement OnPrepareLayoutListener");
            }
        }
		
		public AuthHandler(Activity ctx, Fragment fragment) 
		{
        	context = ctx;
        	
        	try 
        	{
                mCallback = (OnPrepareLayoutListener) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString() + " must implement OnPrepareLayoutListener");
            }
        }
		
		@Override
        public void handleMessage(Message msg) 
		{
			Bundle data = msg.getData();
			
			// A missing auth key counts as a failed authentication; only an explicit true prepares
			// the layout.
			if ( ! data.containsKey("auth") || data.getBoolean("auth") == false )
				Utility.authenticationFailedShow(context);
			else
				mCallback.onPrepareLayout();
        }
	}
	
	// Monitor object guarding the shared progress dialog
	static class dialogLock {}
	
}
