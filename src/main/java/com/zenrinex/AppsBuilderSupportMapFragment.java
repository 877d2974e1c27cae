/*
 * Shows a Google map whose content comes from a category's JSON options: either one geocoded
 * address marker, or markers parsed from a KML document downloaded in the background. The path is
 * onCreateView, then a one-shot layout callback that fetches the map, then setUpMapIfNeeded, then
 * setUpMap, and for KML DownloadKmlTask, then setMarkers, showPosition and autoZoom. Map type,
 * traffic and position flags are static fields, so every instance in the process shares them.
 * Camera moves that throw IllegalStateException before layout are retried once from a layout
 * listener.
 */
package com.zenrinex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.XmlLibrary.MarkerData;
import com.zenrinex.XmlLibrary.SaxXmlParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppsBuilderSupportMapFragment extends SupportMapFragment implements
		GoogleMap.OnInfoWindowClickListener {
	
	private String LOG_TAG = "AppsBuilderSupportMapFragment";

	/**
	 * Assigned only in the layout callback; setUpMap and setUpMapIfNeeded check it for null, while
	 * the other methods that use it expect it to be set already.
	 */
	private GoogleMap mMap; // Might be null if Google Play
							// services APK is not available.
	private View view;
	private AppsBuilderApplication app;
	private JSONObject infos;
	/**
	 * Only stores the wish; setShowPosition changes it, and it reaches the map when showPosition
	 * runs after markers are added.
	 */
	private static boolean showPosition = false;
	private static int mapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Applied to the map by showTraffic, which setUpMapIfNeeded calls; setTraffic alone does not
	 * update a live map.
	 */
	private static boolean traffic = false;
	/**
	 * Set only after a download yields at least one marker, so a non-null value is never empty and
	 * autoZoom can use it safely.
	 */
	private MarkerData[] markerInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);
		// A dead observer would throw on addOnGlobalLayoutListener, so no listener is added then
		// and the map is never set up.
		if (view.getViewTreeObserver().isAlive()) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {

							// The listener removes itself first so the setup runs once, not on
							// every later layout; API levels below 16 only offer the older method
							// name.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								view.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								view.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

							// the map is available once the view has been laid out
							mMap = getMap();
							setUpMapIfNeeded();

						}
					});
		}
		return view;
	}

	public void setUpMap() {
		app = (AppsBuilderApplication) getActivity().getApplication();
		ArrayList<Integer> category = new ArrayList<Integer>();
		// The fragment must be created with an arguments bundle, since getArguments is
		// dereferenced directly.
		ArrayList<Integer> categoryIds = getArguments().getIntegerArrayList("category");
		if (categoryIds != null)
			category.addAll(categoryIds);
		infos = app.getCategory(getActivity(), category);

		if (mMap != null) {
			JSONObject option = infos.optJSONObject("option");
			if (option != null) {
				// The default "fallback" matches none of the branches below, so an option without
				// maptype loads nothing.
				String mapType = option.optString("maptype", "fallback");

				if (mapType.equalsIgnoreCase("address")) {
					/* map address */
					String address = option.optString("address");
					// An address that fails to geocode becomes (0, 0), so the marker is still
					// added there.
					LatLng coord = geocode(address);
					mMap.addMarker(new MarkerOptions().position(coord).title(
							address));
					zoom(coord);
				} else if (mapType.equalsIgnoreCase("kml")) {
					/* custom map */
					DownloadKmlTask kmlTask = new DownloadKmlTask();
					kmlTask.execute(new String[] { option.optString("kml") });
				} else if (mapType.equalsIgnoreCase("feed")) {
					/* feed */
					String id = option.optString("feed");
					String baseUrl = getString(R.string.baseurl);
					String feedGeneratorUrl = getString(R.string.feed_generator_url);
					// The feed id is appended after "kml/", e.g. id "42" gives the base and
					// generator URLs followed by "kml/42".
					String url = baseUrl + feedGeneratorUrl + "kml/" + id;
					DownloadKmlTask kmlTask = new DownloadKmlTask();
					kmlTask.execute(new String[] { url });
				}

			}
		}
	}

	/* geocode address */
	private LatLng geocode(String address) {

		LatLng coord;
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

		try {
			List<Address> indirizzi = geocoder.getFromLocationName(address, 1);
			// An empty result list and an IOException both yield (0, 0) instead of null.
			coord = (indirizzi.size() > 0) ? new LatLng(indirizzi.get(0)
					.getLatitude(), indirizzi.get(0).getLongitude())
					: new LatLng(0, 0);
		} catch (IOException e) {
			coord = new LatLng(0, 0);
			e.printStackTrace();
		}

		return coord;

	}

	/* set all map marker */
	public void setMarkers(MarkerData[] markerData) {
		if (markerData != null) {
			for (int i = 0; i < markerData.length; i++) {

				// Each marker gets title, icon and snippet only when present; missing values keep
				// the MarkerOptions defaults.
				LatLng coord = new LatLng(markerData[i].getLat(),
						markerData[i].getLng());
				if (coord != null) {
					MarkerOptions options = new MarkerOptions();
					options.position(coord);

					String nome = markerData[i].getNome();
					if (nome != null)
						options.title(nome);

					Bitmap icon = markerData[i].getIcon();
					if (icon != null)
						options.icon(BitmapDescriptorFactory.fromBitmap(icon));

					String snippet = markerData[i].getDescrizione();
					if (snippet != null)
						options.snippet(snippet);

					mMap.addMarker(options);
				}
			}
			// The static position flag is applied here, after the markers, and autoZoom then fits
			// the camera around all of them.
			showPosition();
			autoZoom(markerData);
		}
	}

	/* zoom map in a specific location with specific level */
	public void zoom(final LatLng coord, final int level) {
		// A null coordinate or a non-positive level makes the call do nothing.
		if (coord != null && level>0) {
			try {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coord,
						level));
			} catch (IllegalStateException e) {
				/* the map is not laid out yet: retry after the layout */
				if (view.getViewTreeObserver().isAlive()) {
					// The retry listener is also one-shot and reuses the coord and level captured
					// as final parameters.
					view.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {

									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										view.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										view.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}

									mMap.animateCamera(CameraUpdateFactory
											.newLatLngZoom(coord, level));

								}
							});
				}
			}

		}
	}

	/* zoom map in a specific location with the default level */
	public void zoom(final LatLng coord) {
		// Single-address maps open at level 19, close to street detail.
		zoom(coord, 19);
	}

	/* calculate the most appropriate zoom levels */
	public void autoZoom(MarkerData[] markerData) {

		// Starting from the opposite extremes lets the first marker set every bound; markers at
		// (45, 9) and (46, 10) give south-west (45, 9) and north-east (46, 10). Callers pass
		// non-empty arrays only, so the bounds are always real coordinates.
		double maxLat=-Double.MAX_VALUE;
		double minLat=Double.MAX_VALUE;
		double maxLon=-Double.MAX_VALUE;
		double minLon=Double.MAX_VALUE;
		for (int i = 0; i < markerData.length; i++) {
			double lat = markerData[i].getLat();
			double lon = markerData[i].getLng();
			maxLat=Math.max(lat, maxLat);
			minLat=Math.min(lat, minLat);
			maxLon=Math.max(lon, maxLon);
			minLon=Math.min(lon, minLon);
		}
		LatLngBounds latLonBound = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));

		try{
			// The 50-pixel padding keeps edge markers inside the view; newLatLngBounds throws
			// IllegalStateException when the map has no size yet, which triggers the retry below.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBound, 50));
		}catch(IllegalStateException e){
			/* the map is not laid out yet: retry after the layout */
			if (view.getViewTreeObserver().isAlive()) {
				view.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {

								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									view.getViewTreeObserver()
											.removeGlobalOnLayoutListener(
													this);
								} else {
									view.getViewTreeObserver()
											.removeOnGlobalLayoutListener(
													this);
								}

								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBound, 50));

							}
						});
			}
		}
	}

	/* strip HTML tag from string */
	public String stripTag(String html) {
		// fromHtml turns the markup into styled text, and toString keeps only its characters.
		return Html.fromHtml(html).toString();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		String descrizione = marker.getSnippet();
		// A snippet needs at least two characters to open the detail page; the title and raw
		// snippet, markup included, travel as extras.
		if (descrizione != null && descrizione.length() > 1) {
			Intent intent = new Intent(getActivity(), AppsBuilderWebView.class);
			intent.putExtra("feedType", "news");
			intent.putExtra("title", marker.getTitle());
			intent.putExtra("descrizione", marker.getSnippet());
			startActivity(intent);
		}
	}

	/**
	 * Configures the map (listeners, type, traffic, info window) and loads its
	 * content, if the map is available.
	 */
	public void setUpMapIfNeeded() {
		if (mMap != null) {
			mMap.setOnInfoWindowClickListener(this);
			mMap.setMapType(mapType);
			showTraffic();
			// Returning null from getInfoWindow keeps the default frame and places getInfoContents
			// inside it.
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				private View v;

				@Override
				public View getInfoWindow(final Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(final Marker marker) {
					// A fresh view is inflated for every marker, so an icon added for one long
					// snippet does not stay for the next.
					v = getActivity().getLayoutInflater().inflate(
							R.layout.infowindow, null);
					TextView title = (TextView) v.findViewById(R.id.title);
					title.setText(marker.getTitle());
					title.setTypeface(null, Typeface.BOLD);
					TextView snippet = (TextView) v.findViewById(R.id.snippet);
					String descrizione = marker.getSnippet();
					if(descrizione!=null){
						if (descrizione.length() > 0) {
							descrizione = stripTag(descrizione);
							// Tagless text over 160 characters is cut; a 200-character text shows
							// the first 160 plus "...." and a view icon hinting at more. Text
							// stripped to 160 or fewer is shown whole; an empty snippet leaves the
							// layout's own text.
							if (descrizione.length() > 160) {
								snippet.setText(descrizione.substring(0, 160)
										+ "....");
								ImageView image = new ImageView(v.getContext());
								image.setImageResource(android.R.drawable.ic_menu_view);
								image.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));

								LinearLayout ll = (LinearLayout) v
										.findViewById(R.id.window_layout);
								ll.addView(image);
							} else
								snippet.setText(descrizione);
						}						
					}else{
						snippet.setText("");
					}

					return v;
				}

			});

			// Runs last so the click listener and adapter are in place before any marker is added.
			setUpMap();
		}
	}

	public void setMapType(int type) {
		// The new type is static, so other instances pick it up on their next setup; mMap must be
		// non-null here.
		AppsBuilderSupportMapFragment.mapType = type;
		mMap.setMapType(mapType);
		/* fit the camera to the loaded markers again, if any */
		if (markerInfo != null) this.autoZoom(markerInfo);
	}

	/**
	 * Shows or hides the user position on the map.
	 */
	public void showPosition() {
		// Reads the static flag set by setShowPosition.
		mMap.setMyLocationEnabled(showPosition);
	}

	public void showTraffic() {
		mMap.setTrafficEnabled(traffic);
	}

	/**
	 * @param showPosition
	 *            the showPosition to set
	 */
	public void setShowPosition(boolean showPosition) {
		AppsBuilderSupportMapFragment.showPosition = showPosition;
	}

	public boolean getShowPosition() {
		return AppsBuilderSupportMapFragment.showPosition;
	}

	public void setTraffic(boolean traffic) {
		AppsBuilderSupportMapFragment.traffic = traffic;
	}

	public boolean getTraffic() {
		return AppsBuilderSupportMapFragment.traffic;
	}

	/**
	 * Fetches the document through JSONManager.getData with the content URL, parses it with
	 * SaxXmlParser, and returns its markers.
	 */
	private class DownloadKmlTask extends AsyncTask<String, Void, MarkerData[]> {

		@Override
		protected MarkerData[] doInBackground(String... urls) {
			try {
				/* catch the xml */
				String kmlToParse = JSONManager.getData(getActivity(),
						getActivity().getString(R.string.baseurl)
								+ getActivity().getString(
										R.string.get_url_content), urls[0],
						null, "kml");

				/* parsing */
				SaxXmlParser parser = new SaxXmlParser(kmlToParse, getActivity());
				/*
				 * the parsing is successfull and gives as result an array of
				 * markerData
				 */
				MarkerData[] markerData = parser.getMarkerData();

				// An empty result, like any exception, becomes null, so onPostExecute leaves the
				// map as it is.
				if (markerData.length > 0)
					return markerData;
				else
					return null;
			}catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(MarkerData[] result) {
			/* set all google map marker */
			if (result != null) {
				setMarkers(result);
				// Stored after the markers are added so setMapType can refit the camera to them
				// later.
				markerInfo = result;
			}
		}
	}
}
