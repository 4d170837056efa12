/*
 * Loads images for ImageViews by URL, trying the shared in-memory cache first, then files in one
 * directory, then the network on a background task. On a miss, the view gets a placeholder
 * drawable holding a weak reference to its task, so a newer request for the same view can find and
 * cancel that task. A finished task only sets its bitmap if the view still points at it.
 * Downloaded bitmaps are saved to the directory, their names are added to ImageFile's name set,
 * and they go into the cache when readCache is true.
 */
package com.android.yuanfenpaipaikan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Set;

public class ImageDownloader {

	/** 全局缓存工具类 */
	private ImageCache imageCache;
	/** 文件管理类 */
	private ImageFile imageFile;
	/** 是否加入内存缓存 */
	public boolean readCache = true;
	/** 文件存储路径 */
	private String path;
	/** 上下文 */
	private Context context;
	/**
	 * When true, a cache miss goes straight to a background task; when false, a stored file is
	 * read on the calling thread first and the task starts only if that read fails.
	 */
	public boolean isRelease = true;

	/**
	 * A path containing "mnt/sdcard" is used as given; any other path is appended to
	 * Tools.getSysPath(context). Building the ImageFile here lists and may trim that directory.
	 */
	public ImageDownloader(Context context, String path) {
		this.context = context;
		if (path.contains("mnt/sdcard"))
			this.path = path;
		else
			this.path = Tools.getSysPath(context) + path;
		this.imageCache = ImageCache.getInstance();
		this.imageFile = new ImageFile(this.path);
	}

	/**
	 * A null view becomes a throwaway ImageView, so the download still runs even though nothing on
	 * screen shows it.
	 */
	public void downloadAsync(String url, ImageView imageView) {
		downloadAsync(url, imageView == null ? new ImageView(context)
				: imageView, null);
	}

	public void downloadAsync(String url, IdownloadAsyncCallBack iCallBack) {
		downloadAsync(url, null, iCallBack);
	}

	/**
	 * The callback runs after the bitmap has already been set on the view, so it can replace what
	 * is shown. With no view given, it receives a throwaway view.
	 */
	public void downloadAsync(String url, ImageView imageView,
			IdownloadAsyncCallBack iCallBack) {
		Bitmap bmp = imageCache.getBitmapFromCache(url);
		imageView = imageView == null ? new ImageView(context) : imageView;
		if (bmp != null) {
			imageView.setImageBitmap(bmp);

			if (iCallBack != null) {
				iCallBack.getCallBackImage(bmp, imageView);
			}

		} else if (isRelease) {
			// A false result means the view's current task reports the same URL, so no second task
			// is started.
			if (cancelPotentialDownload(url, imageView)) {
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,
						iCallBack);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
						task);
				// The placeholder must be installed before execute, because onPostExecute checks
				// that the view still points at this task.
				imageView.setImageDrawable(downloadedDrawable);
				task.execute(url);
			}
		} else {
			bmp = getLocalBitMap(url);

			SoftReference<Bitmap> rbmap = new SoftReference<Bitmap>(bmp);

			if (rbmap.get() != null) {
				if (imageView != null) {
					imageView.setImageBitmap(rbmap.get());
					if (iCallBack != null) {
						iCallBack.getCallBackImage(rbmap.get(), imageView);
					}
				}
			} else {
				if (cancelPotentialDownload(url, imageView)) {
					BitmapDownloaderTask task = new BitmapDownloaderTask(
							imageView, iCallBack);
					DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
							task);
					imageView.setImageDrawable(downloadedDrawable);
					task.execute(url);
				}
			}

		}
	}

	/**
	 * Returns ImageFile's own set, not a copy, so changes made through it change which files
	 * getLocalBitMap will read.
	 */
	public Set<String> getmFileNameSet() {
		return imageFile.mFileNameSet;
	}

	/**
	 * Returns true when the view has no live task, or after cancelling a task whose url is null or
	 * differs from the new one.
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for a null view, a drawable that is not a placeholder, or a placeholder whose
	 * task has been garbage-collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(
			ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size with 12-pixel rounded corners. The input
	 * bitmap is left unchanged.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	class BitmapDownloaderTask extends BaseAsyncTask<String, Void, Bitmap> {

		private WeakReference<ImageView> imageViewReference = null;
		private IdownloadAsyncCallBack idownloadAsyncCallBack;
		private String url;

		public BitmapDownloaderTask(ImageView imageView,
				IdownloadAsyncCallBack iCallBack) {
			// A weak reference lets a discarded view be collected while the download is still
			// running.
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.idownloadAsyncCallBack = iCallBack;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			try {
				// Any exception is printed and turned into a null result, which onPostExecute then
				// ignores.
				bmp = getBitmap(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || imageViewReference == null) {
				return;
			}
			ImageView wImageView = imageViewReference.get();
			if (wImageView != null) {
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(wImageView);
				// The identity check drops the results of tasks that have been replaced by a newer
				// request for the same view.
				if ((this == bitmapDownloaderTask) && (bitmap != null)) {
					wImageView.setImageBitmap(bitmap);

					if (idownloadAsyncCallBack != null) {
						idownloadAsyncCallBack.getCallBackImage(bitmap,
								wImageView);
					}
				}
			}
		}

	}

	/**
	 * Serves only as a marker installed on the view. A weak reference lets the task be collected
	 * once it finishes.
	 */
	static class DownloadedDrawable extends ColorDrawable {

		private WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}

	}

	/**
	 * Runs on the background thread. It tries the stored file, then downloads, then saves the
	 * file, caches the bitmap and records its name, so later calls find the file.
	 */
	private Bitmap getBitmap(String url) {
		String imgName = Tools.getFileName(url);
		Bitmap bmp = getLocalBitMap(url);
		if (bmp == null) {
			bmp = Tools.downloadBitmap(url);
			if (bmp != null) {
				Tools.saveBitmap(context, path, imgName, bmp);
				if (readCache)
					imageCache.addBitmapToCache(url, bmp);
				imageFile.mFileNameSet.add(imgName);
			}
		}
		return bmp;
	}

	/**
	 * Only files whose names are in the set are read, so the set must hold the names listed at
	 * construction or the names saved by getBitmap.
	 */
	private Bitmap getLocalBitMap(String url) {
		Bitmap bmp = null;
		String imgName = Tools.getFileName(url);
		if (bmp == null) {
			if (imageFile.mFileNameSet.contains(imgName)) {
				bmp = imageFile.getImage(path, imgName);
				if (bmp != null && readCache) {
					imageCache.addBitmapToCache(url, bmp);
				}
			}
		}
		return bmp;
	}

	/**
	 * Called on the main thread with the bitmap that was just set and the view it was set on.
	 */
	public interface IdownloadAsyncCallBack {
		void getCallBackImage(Bitmap bitmap, ImageView imageView);
	}
}
