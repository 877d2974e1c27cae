/*
 * Covers Utility.getLocation, the GPS-disabled prompt and the ad banner. The locations helper
 * grants both location permissions on the application shadow and returns the LocationManager's
 * shadow. Tests use it to switch providers and set last fixes before the app reads them. The at
 * helper builds fixes that differ only in provider, latitude and time.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** The location for feeds, the GPS prompt (gps = 1) and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class LocationAdvTest {

	static ShadowLocationManager locations() {
		// Permissions are granted before the shadow is returned, so the app's later location reads
		// run with them held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	static Location at(String provider, double lat, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(9.19);
		l.setTime(time);
		return l;
	}

	@Test
	public void getLocationGivesTheNewestFixOfTheEnabledProviders() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		ShadowLocationManager lm = locations();
		// No last known fix has been set yet, so the result is null.
		assertNull(Utility.getLocation(home));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 45.1, 1000));
		// GPS at time 1000 with latitude 45.1, and network at 2000 with 45.2: with network enabled
		// the newer network fix wins. Once network is disabled, only the GPS fix is left.
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 45.2, 2000));
		assertEquals(45.2, Utility.getLocation(home).getLatitude(), 0);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(45.1, Utility.getLocation(home).getLatitude(), 0);
	}

	@Test
	@Config(qualifiers = "mcc003")
	public void disabledGpsIsPromptedAndNoGoesOnToTheHome() throws Exception {
		// GPS is disabled before launch, so the start already sees it off.
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppRunner.launch();
		Dialog prompt = AppRunner.dialog(5000);
		assertTrue(AppRunner.texts(prompt.getWindow().getDecorView()).contains("GPS Disabled"));
		// The negative button declines the prompt, and the app continues to its category home.
		AppRunner.press(prompt, Dialog.BUTTON_NEGATIVE);
		assertTrue(AppRunner.next(10000) instanceof AppsBuilderCategory);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void appWithAdvShowsTheBannerOthersNone() throws Exception {
		Activity list = AppRunner.demo(1);
		View adv = list.findViewById(R.id.adv);
		// The banner becomes visible only after it loads, so its visibility is polled.
		assertTrue(AppRunner.waitFor(() -> adv.getVisibility() == View.VISIBLE, 5000));
		WebView banner = AppRunner.find(adv, WebView.class);
		// The banner loads the baseurl string resource followed by /adv.
		assertEquals(list.getString(R.string.baseurl) + "/adv", shadowOf(banner).getLastLoadedUrl());

		Activity tabs = AppRunner.demo(3);
		// Demo app 3 has no WebView anywhere in its window, so it shows no banner.
		assertNull(AppRunner.find(tabs.getWindow().getDecorView(), WebView.class));
	}
}
