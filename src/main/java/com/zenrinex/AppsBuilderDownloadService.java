/*
 * Prefetches a list of images in the background. onHandleIntent parses the JSON array in the
 * "images" extra and starts one thread per entry. Each thread prefixes relative paths with the
 * baseurl string and asks ImageManager for the bitmap, skipping empty entries. A missing or
 * malformed extra is only logged.
 */
package com.zenrinex;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderDownloadService extends IntentService {

	public AppsBuilderDownloadService() {
		super("AppsBuilderDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String imagesJson = intent.getStringExtra("images");
		try {
			final JSONArray images = new JSONArray(imagesJson);
			for (int i=0;i<images.length();i++) {
		        final int index = i;
		        // onHandleIntent returns as soon as the threads are started and does not wait for
		        // their downloads.
		        new Thread(new Runnable() {
		            @Override
		            public void run() {
		    			String img = null;
		    			try {
		    				img = images.getString(index);
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    			if (img != null && !img.isEmpty()) {
		    				if (!img.startsWith("http")) {
		    					img = getString(R.string.baseurl) + img;
		    				}
		    				ImageManager.getBitmap(img, false);
		    			}    	
		           }
		        }).start();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
