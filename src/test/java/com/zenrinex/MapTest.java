/*
 * Tests map pages of demo app 4's tab-slide home and of demo app 3's map tab, plus the KML parser.
 * The NoPlaceGeocoder shadow answers name lookups at once with an empty list. map reads the
 * private supportMapFragment field of an AppsBuilderFragmentMap to reach its GoogleMap, and
 * returns null while either is missing. openMap clicks a page title in the indicator, then polls
 * until that page's map has the expected number of markers. The tests then compare marker titles,
 * snippets and positions, camera updates, map types and the detail page an info window opens.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenrinex.XmlLibrary.MarkerData;
import com.zenrinex.XmlLibrary.SaxXmlParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;

/** Maps by address, KML file and feed; the map menu; the info window's detail page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class MapTest {

	/**
	 * Robolectric's geocoder finds nothing, but on SDK 35 the app's blocking lookup reaches an
	 * unshadowed call and waits 15 s for a service that never answers; this answers at once.
	 */
	@Implements(Geocoder.class)
	public static class NoPlaceGeocoder {
		/**
		 * Shadows the overload that takes bounds and a listener, calling the listener
		 * synchronously with no results.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double lowLat, double lowLng, double upLat, double upLng,
				Geocoder.GeocodeListener listener) {
			listener.onGeocode(new ArrayList<Address>());
		}
	}

	/** The map of a map fragment, once its map fragment is there. */
	static GoogleMap map(Object mapFragment) {
		// Pages that are not map fragments, or whose inner fragment is not there yet, give null,
		// which lets callers poll on map(...) != null.
		if (!(mapFragment instanceof AppsBuilderFragmentMap))
			return null;
		AppsBuilderSupportMapFragment f = AppRunner.field(mapFragment, "supportMapFragment");
		return f == null ? null : f.getMap();
	}

	/** Taps the title of a tab-slide page and waits until its map has n markers. */
	static GoogleMap openMap(AppsBuilderFragmentActivity a, int page, int n) {
		((ViewGroup) a.indicator.getChildAt(0)).getChildAt(page).performClick();
		// The map can exist before its markers load, so the map and the marker count n are awaited
		// in one condition.
		assertTrue(AppRunner.waitFor(() -> map(a.fragments.get(page)) != null && map(a.fragments.get(page)).getMarkers().size() == n, 10000));
		return map(a.fragments.get(page));
	}

	static void assertMarker(Marker m, String title, String snippet, double lat, double lng) {
		assertEquals(title, m.getTitle());
		assertEquals(snippet, m.getSnippet());
		// A tolerance of 1e-6 degrees absorbs floating-point rounding of positions.
		assertEquals(lat, m.getPosition().latitude, 1e-6);
		assertEquals(lng, m.getPosition().longitude, 1e-6);
	}

	@Test
	@Config(shadows = NoPlaceGeocoder.class)
	public void tabSlideMapsMarkTheAddressAndTheKmlPlacesWhoseInfoWindowOpensTheDetail() throws Exception {
		AppsBuilderFragmentActivity home = (AppsBuilderFragmentActivity) AppRunner.demo(4);
		// The geocoder finds nothing here: the address is marked at 0,0 and zoomed in
		GoogleMap where = openMap(home, 5, 1);
		assertMarker(where.getMarkers().get(0), "Via del Corso 1, Roma", null, 0, 0);
		// With no geocoder result, the address marker sits at 0,0 and the camera zooms to 19.
		assertEquals(19, where.getCameraUpdate().zoom, 0);
		// its map type changes, though it has no loaded markers to fit
		AppRunner.menu(home.findViewById(R.id.header), R.id.satellite);
		// The type is changed through the header menu, and this works with no loaded markers to
		// fit.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, where.getMapType());

		GoogleMap monuments = openMap(home, 6, 2);
		Marker colosseum = monuments.getMarkers().get(0);
		assertMarker(colosseum, "Colosseum", "Piazza del Colosseo, Roma", 41.8902, 12.4922);
		assertMarker(monuments.getMarkers().get(1), "Mole Antonelliana", "Via Montebello 20, Torino", 45.0690, 7.6932);
		// The bounds enclose both places, so the northeast corner takes latitude 45.0690 from Mole
		// Antonelliana and longitude 12.4922 from Colosseum.
		LatLng ne = monuments.getCameraUpdate().bounds.northeast;
		assertEquals(45.0690, ne.latitude, 1e-6);
		assertEquals(12.4922, ne.longitude, 1e-6);
		// showInfoWindow returns the window's view, whose texts are the marker's title and then
		// its snippet.
		assertEquals("[Colosseum, Piazza del Colosseo, Roma]", AppRunner.texts(colosseum.showInfoWindow()).toString());

		monuments.clickInfoWindow(colosseum);
		Activity detail = AppRunner.next(5000);
		assertTrue(detail instanceof AppsBuilderWebView);
		assertEquals("news", detail.getIntent().getStringExtra("feedType"));
		assertEquals("Colosseum", detail.getIntent().getStringExtra("title"));
		// The detail page is the news page type, and its WebView loads the marker's snippet as
		// HTML data.
		assertEquals("Piazza del Colosseo, Roma", shadowOf((WebView) detail.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	@Config(shadows = NoPlaceGeocoder.class)
	public void lowPanelMapTabMarksTheFeedPlacesAndItsMenuSetsTypeTrafficAndLocation() throws Exception {
		Activity home = AppRunner.demo(3);
		((ViewGroup) home.findViewById(R.id.tabbar)).getChildAt(1).performClick();
		AppsBuilderFragmentMap tab = (AppsBuilderFragmentMap) ((AppsBuilderTabView) home).getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// The tab's markers come from a feed, so both are awaited before their order is asserted.
		assertTrue(AppRunner.waitFor(() -> map(tab) != null && map(tab).getMarkers().size() == 2, 10000));
		GoogleMap map = map(tab);
		assertMarker(map.getMarkers().get(0), "Head office", "Via del Corso 1, Roma", 41.9028, 12.4964);
		assertMarker(map.getMarkers().get(1), "Shop", "Piazza del Duomo, Milano", 45.4642, 9.1900);

		// The right button opens a PopupMenu, and its listener is then called directly for each
		// item.
		tab.getView().findViewById(R.id.right_btn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		int[][] types = { { R.id.satellite, GoogleMap.MAP_TYPE_SATELLITE }, { R.id.hibrid, GoogleMap.MAP_TYPE_HYBRID },
				{ R.id.terrain, GoogleMap.MAP_TYPE_TERRAIN }, { R.id.normal, GoogleMap.MAP_TYPE_NORMAL } };
		for (int[] type : types) {
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(type[0]));
			// Each of the four menu items sets its own map type, checked one after another on the
			// same map.
			assertEquals(type[1], map.getMapType());
		}
		// Traffic and location flip at each press (the setting outlives the page)
		boolean traffic = map.isTrafficEnabled();
		// Both values are read before pressing, so the test holds whatever state they start in.
		boolean location = map.isMyLocationEnabled();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.traffic));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.location));
		assertNotEquals(traffic, map.isTrafficEnabled());
		assertNotEquals(location, map.isMyLocationEnabled());

		// an address map tab changes its type too
		((AppsBuilderApplication) home.getApplication()).getCategory(home, new ArrayList<Integer>(Arrays.asList(1)))
				.getJSONObject("option").put("maptype", "address").put("address", "Via del Corso 1, Roma");
		((ViewGroup) home.findViewById(R.id.tabbar)).getChildAt(1).performClick();
		// The fragment is looked up again after the second click, and its single marker shows that
		// it now uses the address option.
		AppsBuilderFragmentMap where = (AppsBuilderFragmentMap) ((AppsBuilderTabView) home).getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		assertTrue(AppRunner.waitFor(() -> map(where) != null && map(where).getMarkers().size() == 1, 10000));
		// AppRunner.menu picks the hibrid item from the view's menu, which must give
		// MAP_TYPE_HYBRID.
		AppRunner.menu(where.getView(), R.id.hibrid);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(where).getMapType());
	}

	@Test
	public void kmlParseReadsLongitudeLatitudeAndKeepsOnlyPlacemarksWithAPoint() throws Exception {
		// The parser takes a Context, so a plain activity is built only to supply one.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MarkerData[] m = new SaxXmlParser("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>A</name><description>d</description><Point><coordinates> 12.5,41.9,0 </coordinates></Point></Placemark>"
				+ "<Placemark><name>No point</name></Placemark></Document></kml>", a).getMarkerData();
		// The Placemark without a Point is dropped, leaving one entry.
		assertEquals(1, m.length);
		assertEquals("A", m[0].getNome());
		assertEquals("d", m[0].getDescrizione());
		// KML coordinates are longitude,latitude,altitude, so " 12.5,41.9,0 " gives lat 41.9 and
		// lng 12.5 despite the spaces.
		assertEquals(41.9, m[0].getLat(), 0);
		assertEquals(12.5, m[0].getLng(), 0);
		// No icon is set for a placemark without a style reference.
		assertNull(m[0].getIcon());
		// A document without any Placemark gives an empty array, not null.
		assertEquals(0, new SaxXmlParser("<kml><Document><name>Empty</name></Document></kml>", a).getMarkerData().length);
	}
}
