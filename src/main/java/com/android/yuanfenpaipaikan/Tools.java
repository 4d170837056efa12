package com.android.yuanfenpaipaikan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dev.diy.android.popup.PopupAdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's helpers: preferences, background text requests, bitmaps and files.
 */
public class Tools {
	/** 本机唯一标识, set by getPrimaryKey */
	public static String PRIMARYKEY;

	/** Handed the text a request fetched, on the main thread. */
	public static class CommonAsyCallBack {
		public void OnGetJson(String json) {
		}
	}

	/** Root for the app's files, ending in "/": external storage when mounted. */
	public static String getSysPath(Context context) {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) ? Environment
				.getExternalStorageDirectory() : context.getCacheDir();
		return dir.getAbsolutePath() + "/";
	}

	public static ImageDownloader getImageDownloader(Context context, String path) {
		return new ImageDownloader(context, path);
	}

	public static void userCommonAsyncTask(String url, boolean isCache,
			CommonAsyCallBack callBack, Context context) {
		userCommonAsyncTask(url, isCache, callBack, context, null, false);
	}

	/**
	 * Fetches url's text in the background and hands it to callBack. message, when given, shows
	 * in a progress dialog meanwhile (cancelable or not). With isCache the reply is kept and
	 * handed on again when a later fetch fails; a failure with nothing kept calls nothing.
	 */
	public static void userCommonAsyncTask(final String url, final boolean isCache,
			final CommonAsyCallBack callBack, final Context context,
			String message, boolean cancelable) {
		final ProgressDialog dialog = message == null ? null : ProgressDialog
				.show(context, null, message, true, cancelable);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String text = readText((HttpURLConnection) new URL(url).openConnection());
					return text == null ? null : text.trim();
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				SharedPreferences sp = context.getSharedPreferences("urlcache", Context.MODE_PRIVATE);
				if (isCache && result != null)
					sp.edit().putString(url, result).commit();
				else if (isCache)
					result = sp.getString(url, null);
				// a reply the callback can't read only skips what it would have done
				try {
					if (result != null)
						callBack.OnGetJson(result);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/** The body of a 200 reply as UTF-8 text, else null. */
	static String readText(HttpURLConnection conn) throws Exception {
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return null;
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	public static boolean readPreferencesBoolean(Context context, String key,
			boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(key, defValue);
	}

	public static void writePreferences(Context context, String key, Boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(key, value).commit();
	}

	/** This device's id (ANDROID_ID), also kept in PRIMARYKEY. */
	public static String getPrimaryKey(Context context) {
		PRIMARYKEY = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return PRIMARYKEY;
	}

	/** A copy of bmp in RGB_565, half the memory of ARGB_8888. */
	public static Bitmap drawableToBitmapRGB_565(Bitmap bmp) {
		return bmp.copy(Bitmap.Config.RGB_565, false);
	}

	/** Closes the popup ad's dialog and the screen. */
	public static void exit(Context context) {
		PopupAdManager.getInstance(context).dismiss();
		((Activity) context).finish();
	}

	/** A blurred copy: a box blur along rows, then along columns. */
	public static Bitmap blurImageAmeliorate(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int r = Math.max(1, Math.min(w, h) / 16);
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		blurRows(pixels, tmp, w, h, r);
		blurRows(tmp, pixels, h, w, r);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	// Averages each pixel with r neighbours on either side in its row and writes the w x h
	// result transposed, so a second call blurs the columns and turns it back.
	private static void blurRows(int[] src, int[] dst, int w, int h, int r) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int i = Math.max(0, x - r); i <= Math.min(w - 1, x + r); i++, n++) {
					int c = src[y * w + i];
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				dst[x * h + y] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}

	/** A file name for url: the whole url, so same names in other folders do not clash. */
	public static String getFileName(String url) {
		return url.replaceAll("[^\\w.-]", "_");
	}

	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveBitmap(Context context, String path, String imgName, Bitmap bmp) {
		try {
			new File(path).mkdirs();
			FileOutputStream out = new FileOutputStream(new File(path, imgName));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap localBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** Megabytes free on external storage. */
	public static int getFreeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (int) ((double) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024));
	}
}
