/*
 * Drives sample app 1 against the stub server to check pages that require sign-in, and the home
 * menu. home waits for the 11-category list, open taps a row and starts the page it asks for, and
 * signIn waits for a login dialog newer than a given one, so each step tells a fresh dialog from
 * one already handled. Comparing ShadowDialog's latest dialog with an earlier one shows that no
 * new dialog appeared.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Page sign-in (pageoption.auth), its failure and logout; the home menu's reload and info. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	/** The home screen of sample app 1, its list filled. */
	static Activity home() throws Exception {
		// launch starts the stub server only the first time, so home can be called again after
		// logout.
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		assertTrue(AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11, 5000));
		return home;
	}

	/** Taps a home category and starts the page it asks for. */
	static Activity open(Activity home, int position) {
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position, position);
		// performItemClick gets no view and uses the position as the row id; the page is started
		// from the intent the app sent.
		return AppRunner.next(5000);
	}

	static boolean shows(Activity page, String title) {
		// A page without an R.id.title view counts as not showing the title.
		TextView t = (TextView) page.findViewById(R.id.title);
		return t != null && title.equals(t.getText().toString());
	}

	static Dialog signIn(Dialog previous, String user, String pwd) {
		// Waiting for a dialog other than previous keeps an already handled dialog from being
		// filled again.
		Dialog login = AppRunner.dialogAfter(previous, 5000);
		assertTrue(AppRunner.texts(login.getWindow().getDecorView()).contains("Login"));
		AppRunner.signIn(login, user, pwd);
		return login;
	}

	@Test
	public void membersSignInIsRememberedUntilLogout() throws Exception {
		Activity home = home();
		// Row 10 is the Members page, which asks for sign-in first.
		Activity page = open(home, 10);
		Dialog login = signIn(ShadowDialog.getLatestDialog(), "user", "secret");
		assertTrue(AppRunner.waitFor(() -> shows(page, "Members"), 5000));

		Activity direct = open(home, 10);
		assertTrue(shows(direct, "Members"));
		// The latest dialog is still the earlier login, so the second visit opened without asking.
		assertTrue(ShadowDialog.getLatestDialog() == login);

		// Logout finishes home; a fresh home must then ask again, with a new login dialog.
		shadowOf(home).clickMenuItem(R.id.logout);
		assertTrue(home.isFinishing());
		Activity asks = open(home(), 10);
		signIn(login, "user", "secret");
		assertTrue(AppRunner.waitFor(() -> shows(asks, "Members"), 5000));
	}

	@Test
	public void emptyOrWrongSignInFailsAndOtherPagesAndMenuWork() throws Exception {
		Activity home = home();
		Activity page = open(home, 10);
		// An empty password brings back a login dialog flagged on its password field, read after a
		// wrong password is typed into it.
		Dialog first = signIn(ShadowDialog.getLatestDialog(), "user", "");
		Dialog flagged = signIn(first, "user", "wrong");
		assertEquals("This field is required", ((EditText) flagged.findViewById(R.id.password)).getError().toString());
		// The wrong password yields a separate failure dialog; confirming it finishes the page,
		// which close then takes through pause, stop and destroy.
		Dialog failed = AppRunner.dialogAfter(flagged, 5000);
		assertTrue(AppRunner.texts(failed.getWindow().getDecorView()).contains("Authentication failed"));
		AppRunner.press(failed, Dialog.BUTTON_POSITIVE);
		assertTrue(page.isFinishing());
		AppRunner.close(page);

		// a page without auth opens at once
		assertTrue(shows(open(home, 8), "Welcome"));
		// No dialog newer than the failure one means row 8 asked for no sign-in.
		assertTrue(ShadowDialog.getLatestDialog() == failed);

		shadowOf(home).clickMenuItem(R.id.info);
		Dialog info = AppRunner.dialogAfter(failed, 5000);
		assertTrue(AppRunner.texts(info.getWindow().getDecorView()).contains("Zenrinex sample app 1: every page type in a list."));
		shadowOf(home).clickMenuItem(R.id.reload);
		// Reload only sends an intent; nextIntent reads it without starting the splash screen.
		Intent reload = AppRunner.nextIntent(1000);
		assertEquals(AppsBuilderSplash.class.getName(), reload.getComponent().getClassName());
		assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
