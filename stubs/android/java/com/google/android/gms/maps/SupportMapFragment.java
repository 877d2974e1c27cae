// Stand-in for Google Maps' SupportMapFragment: a fragment holding a map, shown as a placeholder.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A map fragment; its view is a plain grey placeholder (no map renderer), its map keeps state. */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		TextView label = new TextView(inflater.getContext());
		label.setText("Map");
		frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return frame;
	}

	/** This fragment's map (one per fragment). */
	public GoogleMap getMap() {
		return map;
	}
}
