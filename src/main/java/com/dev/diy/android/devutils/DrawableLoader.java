/*
 * Loads images from app assets or from a URL, and converts and rescales them. The public
 * loadDrawable and loadBitmap pick the source: a blank URL reads the named asset, and anything
 * else downloads with a 30 s connect and 50 s read timeout. Failures are printed and give null.
 * scaleDrawable sizes an image against a 480-pixel reference screen, and createStateListDrawable
 * builds a pressed/normal background. Callers reach the methods through the lazily created
 * getInstance.
 */
package com.dev.diy.android.devutils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 图片获取类
 * 
 */
public class DrawableLoader {

	private DrawableLoader() {
	}

	/**
	 * Returns null when the asset cannot be opened or read.
	 */
	private Drawable loadAssetDrawable(Context context, String drawableName) {
		Drawable drawable = null;
		AssetManager am = context.getResources().getAssets();
		InputStream is;
		try {
			is = am.open(drawableName);
			drawable = Drawable.createFromStream(is, drawableName);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return drawable;
	}

	private Drawable loadUrlDrawable(String url) {
		Drawable drawable = null;
		try {
			// The drawable's source name is the last path segment without its extension, so
			// ".../img/icon.png" gives "icon".
			String name = url.substring(url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(50000);
			conn.connect();
			InputStream is = conn.getInputStream();
			drawable = Drawable.createFromStream(is, name);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drawable;
	}

	public static DrawableLoader getInstance() {
		if (instance == null) {
			synchronized (DrawableLoader.class) {
				instance = new DrawableLoader();
			}
		}

		return instance;
	}

	private Bitmap loadAssetBitmap(Context context, String assetdrawableName) {
		Bitmap bitmap = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(assetdrawableName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private Bitmap loadUrlBitmap(String URL) {
		try {
			URL aURL = new URL(URL);
			URLConnection conn = aURL.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(50000);
			conn.connect();

			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public int dipToPx(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest: 3 dip at density 1.5 is 4.5, plus 0.5
		// gives 5 px.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Only BitmapDrawable and NinePatchDrawable are handled, and other types return null.
	 * Nine-patches are drawn at their intrinsic size into ARGB_8888 when not opaque, or RGB_565
	 * when opaque.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else if (drawable instanceof NinePatchDrawable) {
			bitmap = Bitmap
					.createBitmap(
							drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(),
							drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public Drawable scaleDrawable(Context context, Drawable drawable, int width,
			int height) {
		int w = context.getResources().getDisplayMetrics().widthPixels;
		int h = context.getResources().getDisplayMetrics().heightPixels;
		// The ratio compares the shorter screen side with 480. On 720x1280 it is 1.5, so a 40x40
		// request becomes 60x60 pixels whatever the source size.
		float scaleRatio = 0.0f;
		if (w < h)
			scaleRatio = w / 480f;
		else
			scaleRatio = h / 480f;
		Bitmap bitmap = drawableToBitmap(drawable);
		if (bitmap == null)
			return drawable;
		int w1 = bitmap.getWidth();
		int h1 = bitmap.getHeight();
		float sx = (scaleRatio * width) / w1;
		float sy = (scaleRatio * height) / h1;
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		Bitmap resizeBmp = Bitmap
				.createBitmap(bitmap, 0, 0, w1, h1, matrix, true);
		return new BitmapDrawable(resizeBmp);
	}

	public Drawable loadDrawable(Context context, String drawableName,
			String URL) {
		Drawable drawable = null;

		// A null, empty or whitespace-only URL selects the asset.
		if (URL == null || URL.trim().length() <= 0 || URL.equals("")) {
			drawable = loadAssetDrawable(context, drawableName);
		} else {
			drawable = loadUrlDrawable(URL);
		}

		return drawable;
	}

	public StateListDrawable createStateListDrawable(Drawable pressedState,
			Drawable normalState) {
		StateListDrawable drawable = new StateListDrawable();
		// The state sets are matched in order, so the pressed entries must come before the enabled
		// and empty ones, or the normal image would always win.
		drawable.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressedState);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				pressedState);
		drawable.addState(new int[] { android.R.attr.state_enabled },
				normalState);
		drawable.addState(new int[] {}, normalState);
		return drawable;
	}

	public Bitmap loadBitmap(Context context, String assetBitmapName,
			String URL) {
		Bitmap bitmap = null;

		if (URL == null || URL.trim().length() <= 0 || URL.equals("")) {
			bitmap = loadAssetBitmap(context, assetBitmapName);
		} else {
			bitmap = loadUrlBitmap(URL);
		}

		return bitmap;
	}

	private static DrawableLoader instance = null;
}
