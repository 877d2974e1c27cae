/*
 * Drives contact pages through Robolectric and checks the ACTION_VIEW data that each row asks for.
 * The open helper taps a row with AppRunner, takes the next started intent and returns its data
 * string, so a test only names the row and the URI it expects. The first test reaches contacts
 * from the home list after removing the category's pageoption key from the app infos. The second
 * reaches them through the tab bar home under the mcc001 qualifier. Each test ends by tapping
 * again with activity checks turned on.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Contact entries open their phone, sms, mail and map intents. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/** Taps a row and returns the data of the ACTION_VIEW it asks for. */
	static String open(View list, int row) {
		// The tap must come first, because nextIntent reads the intent that this tap starts.
		AppRunner.tap(list, row);
		Intent i = AppRunner.nextIntent(1000);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void phoneSmsMailAndMapEntriesOpenTheirIntents() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		// a contact page without page options opens all the same
		((AppsBuilderApplication) home.getApplication()).getInfos(home).getJSONArray("categories").getJSONObject(9).remove("pageoption");
		// Row 9 is tapped after the edit to categories entry 9 above, so the contact page opens
		// from the changed category.
		AppRunner.tap(home.getWindow().getDecorView(), 9);
		Activity contacts = AppRunner.next(5000);
		assertTrue(contacts instanceof AppsBuilderContact);
		View list = contacts.getWindow().getDecorView();
		// Rows 0 to 3 give the tel, sms, mailto and maps URIs in list order, which is the order
		// the assertions rely on.
		assertEquals("tel:+390612345678", open(list, 0));
		assertEquals("sms:+393331234567", open(list, 1));
		assertEquals("mailto:info@example.com", open(list, 2));
		assertEquals("http://maps.google.com/?q=Via%20del%20Corso%201%2C%20Roma", open(list, 3));
		// without an app for sms the tap opens nothing
		shadowOf(contacts.getApplication()).checkActivities(true);
		AppRunner.tap(list, 1);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void contactsTabOpensItsEntries() throws Exception {
		FragmentActivity home = (FragmentActivity) AppRunner.demo(3);
		((ViewGroup) home.findViewById(R.id.tabbar)).getChildAt(3).performClick();
		View list = home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
		assertEquals("tel:+390612345678", open(list, 0));
		assertEquals("http://maps.google.com/?q=Via%20del%20Corso%201%2C%20Roma", open(list, 1));
		shadowOf(home.getApplication()).checkActivities(true);
		// With checkActivities(true), started intents are resolved against registered activities,
		// and this tap is still expected to pass without throwing.
		AppRunner.tap(list, 0);
	}
}
