package com.zenrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenrinex.stubserver.StubServer;

import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Runs the app in Robolectric as Android would: the stub server in-process, the launcher
 * activity, then each activity the app asks for. Shared by the tests and the Launcher.
 */
public class AppRunner {

	static StubServer server;

	/** Starts the stub server on the port of the baseurl setting, once per JVM. */
	public static StubServer server() throws Exception {
		if (server == null) {
			int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort();
			server = StubServer.start(port, Paths.get("stubs/server/data"));
		}
		return server;
	}

	/** Runs the main looper, with the background threads, until the condition holds. */
	public static boolean waitFor(Supplier<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.get())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.get();
	}

	/** Lets the app run for a while. */
	public static void settle(long ms) {
		waitFor(() -> false, ms);
	}

	/** The controllers of the activities started here, to end them as Android would. */
	static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

	/** Starts an activity as Android would for this intent. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** Ends an activity started here as Android does once it finished: pause, stop, destroy. */
	public static void close(Activity a) {
		controllers.remove(a).pause().stop().destroy();
	}

	/** Starts the app from its launcher activity. */
	public static AppsBuilderSplash launch() throws Exception {
		server();
		return start(AppsBuilderSplash.class, new Intent(Intent.ACTION_MAIN));
	}

	/** The next activity the app asked for, started; null when it asked for none in time. */
	@SuppressWarnings("unchecked")
	public static Activity next(long timeoutMs) {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		Intent i = found[0];
		if (i == null || i.getComponent() == null)
			return null;
		try {
			return start((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The next intent the app asked for (an outside one, such as a dial or a browser). */
	public static Intent nextIntent(long timeoutMs) {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return found[0];
	}

	/** The dialog on screen, once one shows. */
	public static Dialog dialog(long timeoutMs) {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), timeoutMs);
		return ShadowDialog.getLatestDialog();
	}

	/** A new dialog on screen, other than the one given. */
	public static Dialog dialogAfter(Dialog previous, long timeoutMs) {
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), timeoutMs);
		return ShadowDialog.getLatestDialog();
	}

	/** The first view of a type under a view, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Fills a sign-in dialog (the auth layout) and presses its positive button. */
	public static void signIn(Dialog d, String user, String pwd) {
		type(d.getWindow().getDecorView(), R.id.username, user);
		type(d.getWindow().getDecorView(), R.id.password, pwd);
		press(d, Dialog.BUTTON_POSITIVE);
	}

	/**
	 * Opens a sample app as a demo user does (qualifier mcc001): test/test, then its App ID.
	 * Returns the home screen.
	 */
	public static Activity demo(int appId) throws Exception {
		launch();
		Dialog signIn = dialog(5000);
		signIn(signIn, "test", "test");
		Dialog ask = dialogAfter(signIn, 5000);
		find(ask.getWindow().getDecorView(), EditText.class).setText(String.valueOf(appId));
		press(ask, Dialog.BUTTON_POSITIVE);
		return next(10000);
	}

	/** Presses a button of an alert dialog. */
	public static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		settle(50);
	}

	/** Types into the EditText of a dialog or view with this id. */
	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The path of a URL's data, for checks on outside intents. */
	public static String path(Intent i) {
		Uri u = i.getData();
		return u == null ? null : u.toString();
	}

	/** The first visible TextView under a view showing exactly this text; null when none does. */
	public static TextView view(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = view(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Taps the text as a user does: a list row through its list, else its nearest clickable view. */
	public static void tap(View root, String text) {
		for (View c = view(root, text); c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				settle(50);
				return;
			}
			if (c.isClickable()) {
				c.performClick();
				settle(50);
				return;
			}
		}
		throw new AssertionError("nothing to tap shows " + text);
	}

	/** Taps row position of the list (android.R.id.list) under root, once the list has that row. */
	public static void tap(View root, final int position) {
		final ListView list = (ListView) root.findViewById(android.R.id.list);
		if (!waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 10000))
			throw new AssertionError("no row " + position);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		settle(50);
	}

	/** Opens the popup menu of the header's right button under root and picks an item. */
	public static void menu(View root, int itemId) {
		root.findViewById(R.id.right_btn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		settle(50);
	}

	/** A field of an object (a static one when target is a Class), read by reflection. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
