package com.zenrinex;

import android.app.Activity;
import android.location.Location;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the content server: the app JSON (with a local copy in the files dir for starts
 * without network), the feeds of the categories and data fetched through the server. A failed
 * request gives null, or for a feed a JSONException.
 */
public class JSONManager {

	/**
	 * The file of the local copy of the current app's JSON.
	 */
	private static File getAppFile(Activity context) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
		return new File(context.getFilesDir(), "app" + app.getIDApp(context) + ".json");
	}

	/**
	 * Downloads the app JSON of the current app id and keeps a local copy of it.
	 * @return the app JSON, or null when the request or the parsing fails
	 */
	public static JSONObject getAppJSON(Activity context) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", String.valueOf(app.getIDApp(context)));
		String body = Utility.getRemoteFile(context.getString(R.string.baseurl) + context.getString(R.string.get_app), data, false);
		if (body == null)
			return null;
		try {
			JSONObject json = new JSONObject(body);
			FileOutputStream out = new FileOutputStream(getAppFile(context));
			out.write(body.getBytes("UTF-8"));
			out.close();
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the local copy of the current app's JSON.
	 * @return the app JSON, or null when there is no readable copy
	 */
	public static JSONObject getAppJSONLocal(Activity context) {
		File file = getAppFile(context);
		if (!file.exists())
			return null;
		try {
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(bytes);
			in.close();
			return new JSONObject(new String(bytes, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the feed generator for the feed of a category: posts its option as text, and lat/lng
	 * when a location is known.
	 * @return the feed JSON ("infos", "items")
	 * @throws JSONException when the request fails or its answer is not JSON
	 */
	public static JSONObject getFeed(Activity context, JSONObject infos, Location location) throws JSONException {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("option", String.valueOf(infos.optJSONObject("option")));
		if (location != null) {
			data.put("lat", String.valueOf(location.getLatitude()));
			data.put("lng", String.valueOf(location.getLongitude()));
		}
		String body = Utility.getRemoteFile(context.getString(R.string.baseurl) + context.getString(R.string.feed_generator_url), data, false);
		if (body == null)
			throw new JSONException("no feed");
		return new JSONObject(body);
	}

	/**
	 * Posts url=targetUrl, type=type and the entries of data (may be null) to url.
	 * @return the body of the answer, or null when the request fails
	 */
	public static String getData(Activity context, String url, String targetUrl, HashMap<String, String> data, String type) {
		HashMap<String, String> post = new HashMap<String, String>();
		if (data != null)
			post.putAll(data);
		post.put("url", targetUrl);
		if (type != null)
			post.put("type", type);
		return Utility.getRemoteFile(url, post, false);
	}
}
