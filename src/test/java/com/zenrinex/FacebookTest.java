/*
 * Checks the Facebook-gated start under the mcc002 qualifier against the stub server. The test
 * counts the facebook_register requests recorded before launch and confirms the login prompt. Once
 * the home opens, it waits for a new request whose access_token equals the active Session's token.
 * The logout menu item must then finish the home, close the session and clear the app's flag, and
 * the next launch prompts again.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.facebook.Session;
import com.zenrinex.stubserver.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Facebook-gated start (facebook_app set) and the Facebook logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc002")
public class FacebookTest {

	@Test
	public void signInOpensTheHomeRegistersTheTokenAndLogoutClosesTheSession() throws Exception {
		StubServer server = AppRunner.server();
		// Counting first means only a request recorded after this point can satisfy the wait
		// below.
		int before = server.recorded("facebook_register").size();
		AppRunner.launch();
		Dialog ask = AppRunner.dialog(5000);
		assertTrue(AppRunner.texts(ask.getWindow().getDecorView()).contains("This app required Facebook login."));
		AppRunner.press(ask, Dialog.BUTTON_POSITIVE);
		Activity home = AppRunner.next(10000);
		assertTrue(home instanceof AppsBuilderCategory);
		AppsBuilderApplication app = (AppsBuilderApplication) home.getApplication();
		assertTrue(app.getFacebookAuthenticate());
		String token = Session.getActiveSession().getAccessToken();
		assertTrue(AppRunner.waitFor(() -> server.recorded("facebook_register").size() > before, 5000));
		List<Map<String, String>> registered = server.recorded("facebook_register");
		// The newest recorded request is the one compared, since earlier entries may predate this
		// launch.
		assertEquals(token, registered.get(registered.size() - 1).get("access_token"));

		shadowOf(home).clickMenuItem(R.id.facebook_logout);
		assertTrue(home.isFinishing());
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
		// the next start asks again
		AppRunner.launch();
		// The first prompt is passed so that the dialog found belongs to this new launch.
		Dialog again = AppRunner.dialogAfter(ask, 5000);
		assertTrue(AppRunner.texts(again.getWindow().getDecorView()).contains("This app required Facebook login."));
	}
}
