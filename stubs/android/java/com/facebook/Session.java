// Stand-in for the Facebook SDK's Session: a sign-in whose session opens when the app asks.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Facebook session. Opening succeeds at once with an access token made on the device and kept in
 * SharedPreferences, so a later new Session starts CREATED_TOKEN_LOADED. Callbacks are called
 * posted on the main Looper.
 */
public class Session {

	private static final String PREFERENCES = "com.facebook.stub";
	private static final String KEY_TOKEN = "accessToken";
	private static final String SAVED_STATE = "com.facebook.stub.state";
	private static final String SAVED_TOKEN = "com.facebook.stub.token";

	private static Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	/** Told of each change of a session's state. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** A request to open a session. */
	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
		this.context = context.getApplicationContext();
		accessToken = prefs().getString(KEY_TOKEN, null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** The session saved in the bundle by saveSession, or null when it holds none. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(SAVED_STATE))
			return null;
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(SAVED_STATE));
		session.accessToken = bundle.getString(SAVED_TOKEN);
		if (callback != null)
			session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(SAVED_STATE, session.state.name());
			bundle.putString(SAVED_TOKEN, session.accessToken);
		}
	}

	/** Makes a new active session and opens it (the sign-in always succeeds here). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Opens at once, with the kept token or a new one made and kept on the device. */
	public void openForRead(OpenRequest request) {
		if (request != null && request.callback != null)
			addCallback(request.callback);
		if (accessToken == null) {
			accessToken = "stub-" + UUID.randomUUID();
			prefs().edit().putString(KEY_TOKEN, accessToken).commit();
		}
		setState(SessionState.OPENED);
	}

	/** No sign-in activity is ever started, so there is no result to handle. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** Closes the session and forgets the token. */
	public void closeAndClearTokenInformation() {
		accessToken = null;
		prefs().edit().remove(KEY_TOKEN).commit();
		setState(SessionState.CLOSED);
	}

	private void setState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : told)
					callback.call(Session.this, newState, null);
			}
		});
	}
}
