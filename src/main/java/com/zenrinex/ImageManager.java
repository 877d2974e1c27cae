package com.zenrinex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images once and keeps them in a disk cache (a folder of the app's cache dir) and in a
 * memory cache. Paths not starting with "http" are joined to baseurl. The constructor sets the
 * base URL and the cache folder, which the static getBitmap uses.
 */
public class ImageManager {

	private static String baseUrl;
	private static File cacheDir;
	// An eighth of the heap, counted in bytes.
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	// Background loads of displayImage.
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	public ImageManager(Activity context) {
		baseUrl = context.getString(R.string.baseurl);
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/** A path not starting with "http" joined to baseurl; other urls as they are. */
	private static String absolute(String url) {
		return url.startsWith("http") ? url : baseUrl + url;
	}

	/**
	 * The bitmap of an image, from memory, else from the disk cache, else downloaded (blocking).
	 * @param reload true downloads the image again even when it is cached
	 * @return the bitmap, or null for a null/empty url or a failed download
	 */
	public static Bitmap getBitmap(String url, boolean reload) {
		if (url == null || url.length() == 0)
			return null;
		url = absolute(url);
		Bitmap bitmap = reload ? null : memoryCache.get(url);
		if (bitmap == null) {
			File file = getFile(url, reload);
			if (file != null)
				bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null)
				memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * The disk cache file of an absolute url, downloaded first when missing or when reload is
	 * true. The download goes to a temporary file renamed at the end, so a file in the cache is
	 * always whole.
	 * @return the file, or null when the download fails
	 */
	private static File getFile(String url, boolean reload) {
		File tmp = null;
		try {
			File file = new File(cacheDir, URLEncoder.encode(url, "UTF-8"));
			if (reload || !file.exists()) {
				tmp = File.createTempFile("download", null, cacheDir);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				out.close();
				in.close();
				conn.disconnect();
				tmp.renameTo(file);
			}
			return file.exists() ? file : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Left over only when the download failed.
			if (tmp != null)
				tmp.delete();
		}
	}

	/**
	 * Loads the image off the UI thread and sets it on the ImageView on the UI thread (a null
	 * ImageView only fetches it).
	 * @param id the request's id (callers pass the item position); it becomes the view's tag, and
	 *           the bitmap is set only if the view still has that tag, so a recycled view keeps its
	 *           newer image
	 * @param cache not used: every image is cached on disk and in memory (callers pass the
	 *              position again)
	 */
	public void displayImage(String url, Activity context, ImageView image, int id, int cache) {
		if (image != null)
			image.setTag(id);
		load(url, context, image, id, 0);
	}

	/**
	 * Loads the image off the UI thread and sets it, scaled to width with Utility.resizeBitmap, on
	 * the ImageView on the UI thread (a null ImageView only fetches it).
	 */
	public void displayImage(String url, Activity context, ImageView image, int width) {
		load(url, context, image, null, width);
	}

	/**
	 * Loads the image off the UI thread, then on the UI thread sets it on the ImageView (scaled to
	 * width when width > 0), unless tag is given and the view's tag is no longer tag.
	 */
	private void load(final String url, final Activity context, final ImageView image, final Object tag, final int width) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, false);
				if (image != null && bitmap != null) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (tag == null || tag.equals(image.getTag())) {
								image.setImageBitmap(width > 0 ? Utility.resizeBitmap(bitmap, width) : bitmap);
								image.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The bitmap of an image (blocking).
	 * @return the bitmap, or null for a null url or a failed download
	 */
	public Bitmap getImage(Activity context, String url) {
		return getBitmap(url, false);
	}

	/**
	 * The path of the image's file in the disk cache, downloading it first when needed (blocking).
	 * @return the path, or null for a null/empty url or a failed download
	 */
	public String getImagePath(Activity context, String url) {
		if (url == null || url.length() == 0)
			return null;
		File file = getFile(absolute(url), false);
		return file == null ? null : file.getPath();
	}
}
