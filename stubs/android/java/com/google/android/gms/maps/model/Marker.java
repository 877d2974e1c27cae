// Stand-in for Google Maps' Marker: a marker added to a GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a map, with the options it was added with. */
public class Marker {

	private final MarkerOptions options;
	private final GoogleMap map;

	public Marker(MarkerOptions options, GoogleMap map) {
		this.options = options;
		this.map = map;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public LatLng getPosition() {
		return options.position;
	}

	/**
	 * Not in the app's calls: lets a test do what a user's tap on the marker in the (not rebuilt)
	 * map renderer would. Returns the info window the map's InfoWindowAdapter makes for this marker
	 * (getInfoWindow, else getInfoContents), or null without an adapter.
	 */
	public View showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter == null)
			return null;
		View v = adapter.getInfoWindow(this);
		return v != null ? v : adapter.getInfoContents(this);
	}
}
