/*
 * Exercises the sign-in dialog that appears at start when demo sign-in is on, under the mcc001
 * qualifier. The signIn helper waits for the dialog, fills it through AppRunner and returns it.
 * Later steps pass that dialog to dialogAfter to reach the dialog that follows it. One test signs
 * in and picks an app from the list the splash shows. The other covers an empty password, a wrong
 * password, and the app ID prompt that the test account gets.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The demo sign-in (demo = 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class DemoTest {

	/** Fills the demo sign-in dialog of a new start and presses Sign in. */
	private static Dialog signIn(String user, String pwd) {
		Dialog d = AppRunner.dialog(5000);
		AppRunner.signIn(d, user, pwd);
		return d;
	}

	@Test
	public void accountAppsAreListedAndTheChoiceLoads() throws Exception {
		AppsBuilderSplash splash = AppRunner.launch();
		signIn("demo", "demo");
		// The list and its adapter exist only once the account's apps have arrived, so both are
		// polled before the row count is read.
		assertTrue(AppRunner.waitFor(() -> splash.findViewById(android.R.id.list) != null
				&& ((ListView) splash.findViewById(android.R.id.list)).getAdapter() != null, 10000));
		ListView list = (ListView) splash.findViewById(android.R.id.list);
		assertEquals("Choose the app: ", ((TextView) splash.findViewById(R.id.title)).getText().toString());
		assertEquals(5, list.getAdapter().getCount());
		// performItemClick(null, 1, 1) passes position 1 and id 1 without a row view, so the click
		// handler has to work without one.
		list.performItemClick(null, 1, 1);
		Activity home = AppRunner.next(10000);
		assertTrue(home instanceof AppsBuilderCategory);
		// The home title is polled because it is set after the home activity starts.
		assertTrue(AppRunner.waitFor(() -> "Zenrinex Grid".equals(((TextView) home.findViewById(R.id.title)).getText().toString()), 5000));
	}

	@Test
	public void emptyFieldsAreFlaggedWrongOnesFailAndTestAsksForAValidAppId() throws Exception {
		AppsBuilderSplash splash = AppRunner.launch();
		Dialog d = signIn("demo", "");
		// Only the empty field is flagged: the username error stays null while the password
		// carries the required message.
		assertEquals(null, ((EditText) d.findViewById(R.id.username)).getError());
		assertEquals("This field is required", ((EditText) d.findViewById(R.id.password)).getError().toString());
		// nothing sent: sending inflates the loading view at once
		assertTrue(splash.findViewById(android.R.id.empty) instanceof ViewStub);

		// Each launch gives a fresh splash, and the failure dialog's positive button finishes this
		// second one.
		AppsBuilderSplash second = AppRunner.launch();
		Dialog wrong = signIn("demo", "nope");
		Dialog failed = AppRunner.dialogAfter(wrong, 10000);
		assertTrue(AppRunner.texts(failed.getWindow().getDecorView()).contains("Failed loading apps list\nplease retry."));
		AppRunner.press(failed, Dialog.BUTTON_POSITIVE);
		assertTrue(second.isFinishing());

		AppRunner.launch();
		Dialog test = signIn("test", "test");
		Dialog ask = AppRunner.dialogAfter(test, 5000);
		// The value 0 is rejected as an app ID, which leads to the invalid-ID dialog that follows
		// the prompt.
		AppRunner.find(ask.getWindow().getDecorView(), EditText.class).setText("0");
		AppRunner.press(ask, Dialog.BUTTON_POSITIVE);
		Dialog invalid = AppRunner.dialogAfter(ask, 5000);
		assertTrue(AppRunner.texts(invalid.getWindow().getDecorView()).contains("Please insert a valid App ID."));
	}
}
