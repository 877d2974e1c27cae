package com.zenrinex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form that adds an item to a feed. It loads the form's fields from the server (get_form), shows
 * one text box per field and sends their values (send_form); once sent it goes back to the feed.
 * Arguments: formId, category (the feed's path) and, as a tab slide page, tabslide and headerid.
 */
public class AppsBuilderFragmentForm extends Fragment implements AppsBuilderApplication.FragmentInterface {
	private View view;
	private TextView label;
	private LinearLayout fieldsView;
	/** The form's field definitions, one per child of fieldsView; null until loaded. */
	private JSONArray fields;
	private String formId;
	private ArrayList<Integer> category;
	private JSONObject infos;
	private boolean tabSlide;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.form, container, false);
		formId = getArguments().getString("formId");
		category = getArguments().getIntegerArrayList("category");
		tabSlide = getArguments().getBoolean("tabslide");
		infos = ((AppsBuilderApplication) getActivity().getApplication()).getCategory(getActivity(), category);

		// As a tab slide page the activity's header is used.
		if (tabSlide)
			view.findViewById(R.id.header).setVisibility(View.GONE);
		else {
			((TextView) view.findViewById(R.id.title)).setText(infos.optString("nome", ""));
			Utility.setHeader(getActivity(), view);
		}
		Utility.setBackgrounds(getActivity(), view, tabSlide ? null : "header2", "bg2", infos.optJSONObject("layoutoption"));
		label = (TextView) view.findViewById(R.id.label);
		label.setText(infos.optJSONObject("option").optString("addformlabel", ""));
		fieldsView = (LinearLayout) view.findViewById(R.id.fields);
		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", formId);
		new Post(R.string.get_form, data) {
			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject form = new JSONObject(result);
					if (label.length() == 0)
						label.setText(form.optString("title"));
					fields = form.getJSONArray("fields");
					for (int i = 0; i < fields.length(); i++) {
						EditText edit = new EditText(getActivity());
						edit.setHint(fields.getJSONObject(i).optString("label"));
						fieldsView.addView(edit);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
		return view;
	}

	/** Flags each empty required field; when there is none, sends the values. */
	private void send() {
		if (fields == null)
			return;
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", formId);
		boolean complete = true;
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			EditText edit = (EditText) fieldsView.getChildAt(i);
			String value = edit.getText().toString();
			if (field.optBoolean("required") && value.trim().length() == 0) {
				edit.setError("Required");
				complete = false;
			}
			data.put(field.optString("name"), value);
		}
		if (!complete)
			return;
		new Post(R.string.send_form, data) {
			@Override
			protected void onPostExecute(String result) {
				String error = "Error sending data";
				try {
					JSONObject answer = new JSONObject(result);
					if (answer.getBoolean("result")) {
						backToFeed();
						return;
					}
					error = answer.optString("error", error);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/**
	 * A tab slide page is replaced by the feed again (which reloads it); otherwise the form is
	 * popped off the feed it was added over.
	 */
	private void backToFeed() {
		if (tabSlide) {
			FragmentActivity activity = getActivity();
			((AppsBuilderFragmentActivity) activity).replaceFragment(Utility.getClass(activity, infos, category));
		} else
			getFragmentManager().popBackStack();
	}

	@Override
	public void onResume() {
		super.onResume();
		setPopupMenu();
	}

	/** The form has no menu: the right header button is hidden. */
	@Override
	public void setPopupMenu() {
		View header = tabSlide ? getActivity().findViewById(getArguments().getInt("headerid")) : view;
		header.findViewById(R.id.right_btn).setVisibility(View.GONE);
	}

	/**
	 * Posts data to a server path off the UI thread; onPostExecute gets the answer, null on failure.
	 */
	private abstract class Post extends AsyncTask<Void, Void, String> {
		private final String url;
		private final HashMap<String, String> data;

		Post(int path, HashMap<String, String> data) {
			url = getString(R.string.baseurl) + getString(path);
			this.data = data;
		}

		@Override
		protected String doInBackground(Void... params) {
			return Utility.getRemoteFile(url, data, false);
		}
	}
}
