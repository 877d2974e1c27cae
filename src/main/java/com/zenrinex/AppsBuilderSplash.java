/*
 * Decides how the app starts and then loads it. When launched with a push-notification extra, the
 * activity only shows a dialog offering to reopen itself. Otherwise it sets up push, device
 * registration and location, then takes one of three paths: a Facebook login gate, a demo login
 * that picks an app ID, or a fixed app ID from resources. Every path ends in a DownloadTask, which
 * checks GPS in its constructor, loads the app JSON, starts image preloading, chooses the home
 * activity from the "layout" field and hands an AuthHandler to Utility.checkForAuth. The fields
 * taskData and downloadApps let onDestroy cancel running tasks, and stub holds the inflated
 * progress view that error paths hide.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         This activity implements the splash screen of the application.
 * 
 */
public class AppsBuilderSplash extends Activity {

	/**
	 * Extra key for the push text: pushIntentGet writes it, and onCreate reads it to choose
	 * between the push dialog and the normal start.
	 */
	public final static String APPSBUILDER_EXTRA_PUSH = "com.zenrinex.extra.PUSH";
	private AppsBuilderApplication app;
	/**
	 * Demo-mode task that fetches the account's app list; kept so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, JSONArray> downloadApps;
	/**
	 * Latest DownloadTask; each start path replaces it, and onDestroy cancels whichever one is
	 * current.
	 */
	private AsyncTask<String, Integer, Long> taskData;
	/**
	 * Thread running Utility.registerDevice; the thread sets this field back to null itself when
	 * it ends.
	 */
	private Thread threadRegisterDevice;
	/**
	 * Progress stub inflated by the onPreExecute of either task and hidden by DownloadTask's error
	 * dialogs; a ViewStub inflates only once, so each task needs a freshly set splash layout.
	 */
	private ViewStub stub;
	/**
	 * Chosen in DownloadTask.onPostExecute and started by AuthHandler, so it must be set before
	 * the handler gets a positive auth message.
	 */
	private Intent homeIntent;
	/**
	 * One callback instance is used for opening, restoring, adding and removing, so removeCallback
	 * in onStop matches the instance added in onStart.
	 */
	private Session.StatusCallback facebookCallback = new SessionStatusCallback();
	/**
	 * Set when onClickLogin starts a login; facebookView finishes the activity on a closed session
	 * only after this is true.
	 */
	private boolean facebookSessionStarted = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);
		// The application object carries the app ID, infos and flags that every later step reads,
		// so it is fetched before any path runs.
		app = (AppsBuilderApplication) getApplication();
		app.createImageManager(this);

		/**
		 * If receives a push notification it will create an AlertDialog popup
		 * that if pushed will redirect the user to the app.
		 */
		final String pushNotification = getIntent().getStringExtra(
				APPSBUILDER_EXTRA_PUSH);
		// Push path: only this dialog runs, and none of the push, location, Facebook or download
		// setup below; "Open" reaches that setup through a fresh start.
		if (pushNotification != null) {
			AlertDialog myDialog = new AlertDialog.Builder(this)
					.setTitle("Push Notification")
					.setMessage(pushNotification)
					.setPositiveButton("Open",
							new DialogInterface.OnClickListener() {
								// The new intent carries no push extra, so the new instance takes
								// the full startup path.
								public void onClick(DialogInterface dialog,
										int which) {
									// Going back to this activity again to
									// start from begining
									startActivity(new Intent(getContext(),
											AppsBuilderSplash.class));
								}
							})
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									getContext().finish();
								}
							}).create();
			myDialog.show();
		}

		/*
		 * If the app isn't opening from a push notification just continue to
		 * the application download
		 */
		if (pushNotification == null) {
			// the push service used depends on the version of android
			if (Utility.hasFroyo()) {
				// Start GCM service
				app.setGCM(this, "YOUR_GCM_SENDER_ID");
			} else {
				// Start service that contacts periodically appsbuilder server
				// checking for push
				startService(new Intent(this, AppsBuilderPushService.class));
			}

			// Register for push
			registerDevice();

			// Location coordinates retrieve
			userLocationRetrieve(this);

			// allow landscape by default
			app.setNoLandscape(false);

			// A non-empty facebook_app string selects the login-gated path; an empty one leads to
			// the demo or fixed-ID path.
			if (TextUtils.isEmpty(getString(R.string.facebook_app)) == false) {
				// facebook is enabled
				Session session = Session.getActiveSession();
				// A session is built only when none is active; one left active from an earlier
				// instance is reused as it is.
				if (session == null) {
					if (savedInstanceState != null) {
						// On recreation, the session saved by onSaveInstanceState is restored
						// here.
						session = Session.restoreSession(this, null,
								facebookCallback, savedInstanceState);
					}
					if (session == null) {
						session = new Session(this);
					}
					// Must become the active session, because onStart, onStop, onActivityResult
					// and facebookView all call Session.getActiveSession() without a null check.
					Session.setActiveSession(session);
					// open session only if token loaded
					if (session.getState().equals(
							SessionState.CREATED_TOKEN_LOADED)) {
						// A cached token lets the session open without UI; with no token it stays
						// CREATED, and the prompt below asks for a login.
						session.openForRead(new Session.OpenRequest(this)
								.setCallback(facebookCallback));
					}
				}

				// Each not-logged-in state shows the prompt: "Ok" calls onClickLogin and "Cancel"
				// finishes the activity, while opening or opened states skip it.
				if (session.getState().equals(SessionState.CREATED)
						|| session.getState().equals(
								SessionState.CLOSED_LOGIN_FAILED)
						|| session.getState().equals(SessionState.CLOSED)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setTitle("Info");
					builder.setMessage("This app required Facebook login.");
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onClickLogin();
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getContext().finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

				// Called at once as well: an open session or a remembered Facebook authentication
				// starts the download now; otherwise nothing happens until the session callback
				// calls it again.
				facebookView();
			} else {
				// if testing mode starts up the login dialog
				if (getString(R.string.demo).equals("1")) {
					// Demo path: the app ID comes from the login dialogs instead of from
					// resources.
					appsBuilderDemoStart();
				} else {
					// Here it gets app ID and starts Download
					int id = Integer.parseInt(getString(R.string.id_app));

					// The ID parsed from id_app is stored in the application object before the
					// DownloadTask is created; a non-numeric resource makes Integer.parseInt
					// throw.
					app.setIDApp(getContext(), id);
					// AsyncTask that downloads from the server all data
					// necessary
					taskData = new DownloadTask().execute();
				}
			}
		}
	}

	/** appsbuilder demo start, show login popup. */
	private void appsBuilderDemoStart() {

		LayoutInflater factory = LayoutInflater.from(getContext());
		final View view = factory.inflate(R.layout.auth, null);
		final EditText usernameView = (EditText) view
				.findViewById(R.id.username);
		final EditText passwordView = (EditText) view
				.findViewById(R.id.password);

		usernameView.setHint("Insert Username");
		usernameView.setVisibility(View.VISIBLE);
		// Both fields are pre-filled from the activity's private preferences saved at the last
		// sign-in; the default is the empty string.
		usernameView.setText(getPreferences(Context.MODE_PRIVATE).getString(
				"username", ""));
		passwordView.setHint("Insert Password");
		passwordView.setVisibility(View.VISIBLE);
		passwordView.setText(getPreferences(Context.MODE_PRIVATE).getString(
				"password", ""));

		AlertDialog.Builder alert = new AlertDialog.Builder(AppsBuilderSplash.this);

		alert.setTitle("Appsbuilder Login");
		alert.setView(view);
		alert.setPositiveButton("Sign in",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both fields are checked before returning, so both errors can be set at
						// once; cancel blocks the save and any request.
						boolean cancel = false;
						String userSet = usernameView.getText().toString();
						String pwdSet = passwordView.getText().toString();
						if (TextUtils.isEmpty(userSet)) {
							usernameView.setError("This field is required");
							cancel = true;
						}
						if (TextUtils.isEmpty(pwdSet)) {
							passwordView.setError("This field is required");
							cancel = true;
						}
						// Credentials are saved before any request, so the next launch pre-fills
						// them even when the login fails.
						if (cancel == false) {
							// save username and password
							getPreferences(Context.MODE_PRIVATE).edit()
									.putString("username", userSet)
									.putString("password", pwdSet).commit();

							// A case-insensitive "test"/"test" pair skips the server and asks for
							// an app ID directly; for example, "TEST"/"Test" also matches.
							if (userSet.equalsIgnoreCase("test") && pwdSet.equalsIgnoreCase("test")) {
								askForAppId();
							} else {
								// Any other pair is sent to the server, which lists the account's
								// apps.
								askForCredentials(userSet, pwdSet);
							}
						}

					}
				});
		alert.setNegativeButton(getString(android.R.string.cancel), null);
		alert.setCancelable(true);
		alert.show();
	}

	/**
	 * Sends the appsbuilder username and password and shows the list of apps
	 * present on the user account.
	 * 
	 * @param userSet
	 *            , appsbuilder username.
	 * @param pwdSet
	 *            , appsbuilder password.
	 */
	private void askForCredentials(String userSet, String pwdSet) {
		final HashMap<String, String> data = new HashMap<String, String>();
		// The URL is baseurl followed by the get_user_apps path, and the credentials below are its
		// request parameters.
		final String url = getContext().getString(R.string.baseurl)
				+ getString(R.string.get_user_apps);

		data.put("username", userSet);
		data.put("password", pwdSet);
		downloadApps = new AsyncTask<Void, Void, JSONArray>() {

			@Override
			protected void onPreExecute() {
				// Shows the progress view while the list loads.
				stub = (ViewStub) findViewById(android.R.id.empty);
				stub.inflate();
			}

			@Override
			protected JSONArray doInBackground(Void... params) {
				String apps = Utility.getRemoteFile(url, data, false);

				JSONArray datas = null;
				// A null response surfaces as NullPointerException and non-array text as
				// JSONException; both leave datas null, which onPostExecute treats as a load
				// failure.
				try {
					datas = new JSONArray(apps);
				} catch (NullPointerException e) {
					e.printStackTrace();
					datas = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return datas;
			}

			@Override
			protected void onPostExecute(final JSONArray apps) {
				// A null list shows a dialog that can't be cancelled, and its OK finishes the
				// activity.
				if (apps == null) {
					// Error loading the apps list.
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setTitle("Failed loading apps list\nplease retry.");
					alert.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							});
					alert.setCancelable(false);
					alert.show();
				} else {
					// Set the apps retrieved into a listview.
					setContentView(R.layout.listview);

					// The list layout has replaced the splash, so the earlier stub is gone until
					// splashscreen is set again.
					TextView title = ((TextView) findViewById(R.id.title));
					title.setText("Choose the app: ");
					ListView listView = ((ListView) findViewById(android.R.id.list));
					final AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(
							getContext(), null, null, R.layout.listitem, false);

					feedAdapter.setItems(apps);
					// Each row is built from one app object, with its title from "titolo" and its
					// image from "app_icon".
					feedAdapter.setTitleKeys("titolo", null);
					feedAdapter.setDescriptionKeys("", null);
					feedAdapter.setImageKey("app_icon", false, 60);
					listView.setAdapter(feedAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long rowId) {
							// position indexes the same JSONArray given to the adapter, so the
							// clicked row and its app object line up; id stays null when the
							// object has no integer "id".
							Integer id = null;
							try {
								id = apps.getJSONObject(position).getInt("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Restores the splash layout so the new DownloadTask's onPreExecute
							// finds an uninflated stub.
							setContentView(R.layout.splashscreen);
							app.setIDApp(getContext(), id);
							taskData = new DownloadTask().execute();
						}
					});
				}
			}
		};
		downloadApps.execute();
	}

	/* For demo mode only
	 * AppsBuilderUser input app id 
	 */
	private void askForAppId() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Insert App ID:");

		final EditText input = new EditText(this);
		// A numeric keypad narrows input, but parsing can still fail: "99999999999" exceeds int
		// range, leaves id at 0 and shows the invalid-ID message.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		// "-1" marks that no ID has been saved; any other stored value pre-fills the field.
		String testAppId = getPreferences(Context.MODE_PRIVATE).getString(
				"test_app_id", "-1");
		if (testAppId.equals("-1") == false) {
			input.setText(testAppId);
		}

		alert.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						// Empty input does nothing beyond closing the dialog.
						if (value.length() > 0) {
							// The value is saved before validation, so even an invalid entry is
							// pre-filled next time.
							getPreferences(Context.MODE_PRIVATE).edit()
									.putString("test_app_id", value).commit();
							int id = 0;
							try {
								id = Integer.parseInt(value);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// Only positive IDs start a download; "0" or a failed parse shows the
							// message instead.
							if (id > 0) {
								app.setIDApp(getContext(), id);
								taskData = new DownloadTask().execute();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setMessage("Please insert a valid App ID.");
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
				});
		alert.setCancelable(true);
		alert.show();
	}

	/* Ask the user to enable GPS
	 * @return true if the service is on or GPS unavaiable
	 */
	private boolean askForEnableGps() {
		// chiedi defaults to true and turns false once the user answers the GPS dialog, whichever
		// button is pressed.
		boolean chiedi = getPreferences(Context.MODE_PRIVATE).getBoolean(
				"askAgainForGps", true);
		// Enable Gps service
		if (chiedi && getString(R.string.gps).equals("1")) {
			// The check runs only when the gps resource is "1"; otherwise the method returns true
			// and the task goes ahead.
			LocationManager locationManager = app.getLocation(getContext());
			// getProviders(false) also lists disabled providers, so this tests whether the device
			// has GPS at all.
			List<String> providers = locationManager.getProviders(false);
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// GPS is abilitato
					return true;
				} else {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stored before acting on the answer, so the No branch's new
							// DownloadTask gets true from this method and does not ask again.
							getPreferences(Context.MODE_PRIVATE).edit()
									.putBoolean("askAgainForGps", false)
									.commit();
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Opens the location settings screen as a new task and ends this
								// activity, so the app restarts from scratch after GPS is enabled.
								startActivity(intent);
								finish();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked
								taskData = new DownloadTask().execute();
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle("GPS Disabled");
					builder.setMessage("This application wants to use your GPS coordinates.\nEnable GPS service in your device?");
					builder.setPositiveButton("Yes", dialogClickListener);
					builder.setNegativeButton("No", dialogClickListener);
					builder.show();
				}
				// Returning false while the dialog is open makes the calling DownloadTask do
				// nothing (continua is false); the dialog's No button then starts the real
				// download.
				return false;
			} else {
				// gps method not exists
				return true;
			}
		} else {
			// No chiedere mai piu
			return true;
		}
	}

	/**
	 * AppsBuilderUser location coordinates retrieve.
	 * 
	 * @param activity
	 *            , Activity is the Activity
	 */
	private void userLocationRetrieve(Activity activity) {
		app.setLocationClient(activity);
	}

	/* Uses the user's id, and registers the device with current user */
	private void registerDevice() {
		// Registration runs on its own thread so onCreate is not blocked; nothing waits for it to
		// finish.
		threadRegisterDevice = new Thread(new Runnable() {

			@Override
			public void run() {
				Utility.registerDevice(AppsBuilderSplash.this);
				threadRegisterDevice = null;
			}
		});
		threadRegisterDevice.start();
	}

	/* Returns the context */
	private AppsBuilderSplash getContext() {
		// Returns the activity typed as AppsBuilderSplash so anonymous and inner classes can call
		// finish and overridePendingTransition on it.
		return this;
	}

	/**  
	 *  On destroy, destroy running task
	 */
	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts a running doInBackground; the fields are then cleared.
		if (downloadApps != null)
			downloadApps.cancel(true);

		if (taskData != null)
			taskData.cancel(true);

		taskData = null;
		downloadApps = null;
		super.onDestroy();
	}

	/**
	 * Get a push intent.
	 * 
	 * @param context
	 *            context
	 * @param message
	 *            notification message
	 */
	public final static Intent pushIntentGet(Context context, String message) {
		// Builds the intent that reopens this activity in push mode, and message becomes the
		// dialog body.
		Intent intent = new Intent(context, AppsBuilderSplash.class);
		intent.putExtra(APPSBUILDER_EXTRA_PUSH, message);
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login activity's result to the active session so the login flow can finish
		// and fire facebookCallback.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is attached only while the activity is started, and only when facebook_app
		// is set, matching the removal in onStop.
		if (TextUtils.isEmpty(getText(R.string.facebook_app)) == false)
			Session.getActiveSession().addCallback(facebookCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (TextUtils.isEmpty(getText(R.string.facebook_app)) == false)
			Session.getActiveSession().removeCallback(facebookCallback);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (TextUtils.isEmpty(getText(R.string.facebook_app)) == false) {
			// Saved so onCreate can restore it with Session.restoreSession when the activity is
			// recreated.
			Session.saveSession(Session.getActiveSession(), outState);
		}
	}

	/**
	 * When the login has been done this method is called, closes application if
	 * session is closed or show the application
	 */
	private void facebookView() {
		final Session session = Session.getActiveSession();
		// Goes ahead when the session is open or the application reports an earlier Facebook
		// authentication.
		if (session.isOpened() || app.getFacebookAuthenticate()) {

			app.setFacebookPreferences(true);

			// Resets the layout so the DownloadTask below can inflate a fresh stub.
			setContentView(R.layout.splashscreen);

			// register facebook authentication
			new AsyncTask<Void, Void, Void>() {

				// Sends the session's access token to baseurl plus facebook_register; the response
				// is ignored, and the download below does not wait for it.
				@Override
				protected Void doInBackground(Void... params) {
					// Register facebook actually user
					HashMap<String, String> data = new HashMap<String, String>();
					final String url = getContext().getString(
							R.string.baseurl)
							+ String
									.format(getContext().getString(
											R.string.facebook_register));

					data.put("access_token", session.getAccessToken());
					Utility.getRemoteFile(url, data, false);
					return null;
				}
			}.execute();

			/*
			 * Checks if the app is in demo mode
			 * if yes, it shows the login dialog
			 * otherwise it gets the app ID, and download it from the server
			 */
			if (getString(R.string.demo).equals("1")) {
				// Every call that reaches here starts another registration request and another
				// demo login or DownloadTask.
				appsBuilderDemoStart();
			} else {
				// Here it gets app ID and starts Download
				int id = Integer.parseInt(getString(R.string.id_app));

				app.setIDApp(getContext(), id);
				// AsyncTask that downloads from the server all data necessary
				taskData = new DownloadTask().execute();

			}

		} else if (facebookSessionStarted && session.isClosed()) {
			// A closed session after a login attempt ends the activity; before any attempt, closed
			// states are left to the prompt in onCreate.
			finish();
		}
	}

	/** appsbuilder facebook start, show login popup. */
	private void onClickLogin() {
		// With no network, only a dialog appears, and its Close button finishes the activity.
		if (Utility.isNetworkAvailable(getContext())) {
			Session session = Session.getActiveSession();
			// An opened or closed session can't be opened again, so openActiveSession builds a new
			// active session and may show the login UI.
			if (session.isOpened() || session.isClosed()) {
				Session.openActiveSession(this, true, facebookCallback);
				facebookSessionStarted = true;
				return;
			} else {
				// Set before openForRead, so a callback fired while opening already sees that a
				// login was started.
				facebookSessionStarted = true;
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(facebookCallback));
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("Check your internet connection!");
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getContext().finish();
						}
					}).create().show();
		}
	}

	/**
	 * Each session state change re-runs facebookView, which starts the download, finishes the
	 * activity or waits.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			facebookView();
		}
	}

	/**
	 * Handle the event with the authorization status (false or true), after the
	 * request to appsbuilder
	 */
	private class AuthHandler extends Handler {
		/**
		 * A missing "auth" key counts as failure; success starts homeIntent and closes the splash,
		 * while failure shows Utility's failure message.
		 */
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle.containsKey("auth") && bundle.getBoolean("auth")) {
				startActivity(homeIntent);
				// overridePendingTransition must follow startActivity directly to apply the slide
				// animation to that transition.
				getContext().overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				getContext().finish();
			} else {
				// Auth failed
				Utility.authenticationFailedShow(getContext());
			}
		}
	}

	/** Async class that loads the app data and starts preloading its images. */
	private class DownloadTask extends AsyncTask<String, Integer, Long>
			implements DialogInterface.OnCancelListener {

		/**
		 * Fixed when the task is built; when false, every step of the task does nothing.
		 */
		private boolean continua = false;

		/** Verification of the service GPS according to the settings */
		public DownloadTask() {
			// The GPS check runs at construction, before execute, so a pending GPS dialog makes
			// this whole task do nothing.
			continua = askForEnableGps();
		}

		@Override
		protected void onPreExecute() {
			if (continua) {
				// Needs an uninflated stub in the current layout, which the callers supply by
				// setting splashscreen first.
				stub = (ViewStub) findViewById(android.R.id.empty);
				stub.inflate();
			}
		}

		@Override
		protected Long doInBackground(String... params) {
			if (continua) {
				// The app JSON is fetched off the main thread; when it is null, image preloading
				// is skipped but the null is still stored below.
				JSONObject entries = JSONManager.getAppJSON(getContext());
				if (entries != null) {
					try {
						JSONArray images = entries.getJSONArray("images");
						// start preloading images service
						Intent intent = new Intent(getContext(),
								AppsBuilderDownloadService.class);
						// The "images" array goes to AppsBuilderDownloadService as a string extra.
						intent.putExtra("images", images.toString());
						startService(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// onPostExecute reads the data back through app.getInfos and shows a connection
				// error when that gives null.
				app.setInfos(entries);
			}

			// The Long result is not read by onPostExecute.
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (continua) {
				JSONObject infos = app
						.getInfos(getContext());
				if (infos != null) {
					JSONArray categories;
					try {
						// A missing or non-array "categories" field throws JSONException and
						// reaches the same expired-app dialog as an empty array.
						categories = infos.getJSONArray("categories");
						if (categories.length() == 0 || categories == null) {
							stub.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage("Error Loading the App\r\nYour app has expired or you have not saved your app before you test it");
							// Dismissing the dialog with back triggers onCancel, which ends the
							// process.
							builder.setOnCancelListener(this);
							AlertDialog alert = builder.create();
							alert.show();
						} else {

							try {
								// A missing "layoutoption" makes optJSONObject return null, and
								// the catch keeps landscape allowed; "rotate" defaults to true, so
								// only an explicit false locks rotation.
								if (infos.optJSONObject("layoutoption")
										.optBoolean("rotate", true) == false) {
									app.setNoLandscape(true);
								}
							} catch (NullPointerException e) {
								app.setNoLandscape(false);
								e.printStackTrace();
							}

							// choose the first activity according to the layout
							String layout = infos.optString("layout", "");

							// "lowpanel" uses the tab view, "tabslide" the tab slide activity, and
							// any other value, including a missing layout, the category list.
							if (layout.equals("lowpanel")) {
								app.setTab(getContext(), true, false);
								homeIntent = new Intent(getContext(), AppsBuilderTabView.class);
							} else if (layout.equals("tabslide")) {
								app.setTab(getContext(), true, true);
								homeIntent = new Intent(getContext(), AppsBuilderTabSlideActivity.class);
							} else {
								app.setTab(getContext(), false, false);
								homeIntent = new Intent(getContext(), AppsBuilderCategory.class);
							}

							// CLEAR_TOP, "home" true and an empty "title" mark the first screen.
							homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							homeIntent.putExtra("home", true);
							homeIntent.putExtra("title", ""); // No title in first category
							JSONObject auth = null;
							try {
								// A missing "pageoption" throws NullPointerException, which is
								// caught, and a missing "auth" object returns null; either way
								// auth stays null.
								auth = infos.optJSONObject("pageoption").optJSONObject("auth");
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
							if (auth != null) {
								// we have a log out button in page
								app.setLogout(true);
							} else {
								app.setLogout(false);
							}
							// Built in onPostExecute on the main thread, so handleMessage also
							// runs on the main thread; Utility.checkForAuth receives the auth
							// object, or null, together with it.
							Handler handler = new AuthHandler();
							Utility.checkForAuth(AppsBuilderSplash.this, auth, handler);
						}
					} catch (NullPointerException e) {
						// Any NullPointerException left in the block above gets the same
						// expired-app dialog.
						stub.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage("Error Loading the App\r\nYour app has expired or you have not saved your app before you test it");
						builder.setOnCancelListener(this);
						AlertDialog alert = builder.create();
						alert.show();
					} catch (JSONException e) {
						stub.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage("Error Loading the App\r\nYour app has expired or you have not saved your app before you test it");
						builder.setOnCancelListener(this);
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					// A null infos means the load failed, and the dialog points at the connection.
					stub.setVisibility(View.INVISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage("Error Loading the App\r\nCheck your internet connection");
					builder.setOnCancelListener(this);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling any of these error dialogs ends the whole process with status -1, not
			// only this activity.
			System.exit(-1);
		}
	}
}
