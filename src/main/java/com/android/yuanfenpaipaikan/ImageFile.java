/*
 * Keeps a directory of cached image files together with a set of their names. The constructor
 * creates the directory or lists it into mFileNameSet, then trims it. getImage reads a file and
 * refreshes its modification time, so trimming, which deletes the files modified longest ago
 * first, treats it as recently used.
 */
package com.android.yuanfenpaipaikan;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ImageFile {
	public Boolean isClear = true;
	/**
	 * Five days in milliseconds is 432,000,000, which fits in an int before it is widened to long.
	 */
	private static final long mTimeDiff = 5 * 24 * 60 * 60 * 1000; // 五天的毫秒数
	public Set<String> mFileNameSet = new HashSet<String>();// 目录文件名集合
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
	private static final int CACHE_SIZE = 5;
	private int MB = 1024 * 1024;

	public ImageFile(String path) {

		getDirList(path);
		removeCache(path);
	}

	public Set<String> getDirList(String path) {
		File mDir = new File(path);
		try {
			if (!mDir.exists())
				mDir.mkdirs();
			else {
				String[] fileNameList = mDir.list();

				// Names are only ever added here, so the set grows from the existing listing.
				for (String fileName : fileNameList) {
					mFileNameSet.add(fileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return mFileNameSet;
	}

	/**
	 * Returns null when the file is missing. A file that exists but does not decode is deleted.
	 */
	public Bitmap getImage(String path, String imgName) {
		File file = new File(path, imgName);
		if (file.exists()) {
			Bitmap bmp = Tools.localBitmap(file.getAbsolutePath());
			if (bmp != null) {
				updateFileTime(file.getAbsolutePath()); // 修改此文件的时间
				return bmp;
			} else {
				file.delete();
			}
		}
		return null;
	}

	/**
	 * Returns true when the directory cannot be listed, and false when external storage is not
	 * mounted or when free space after trimming is 5 or less, as reported by
	 * Tools.getFreeSpaceOnSd.
	 */
	public boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null) {
			return true; // 缓存目录不存在
		}
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false; // sd卡不存在
		}
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			dirSize += files[i].length();
		}
		try {
			// Trimming starts when the files total more than 5 MB (5,242,880 bytes) or when free
			// space is below 10.
			if (dirSize > MB * CACHE_SIZE
					|| FREE_SD_SPACE_NEEDED_TO_CACHE > Tools.getFreeSpaceOnSd()) {
				// For example, 10 files gives (int)(4.0 + 1) = 5 deletions. One file gives 1, so
				// every file can be deleted.
				int removeFactor = (int) (0.4 * files.length + 1); // 删除40%的缓存
				// Sorts in ascending modification time, so the first removeFactor entries are the
				// oldest.
				Arrays.sort(files, new FileLastModifSort()); // 按照最后修改时间排序
				Log.i("ImageFileCache", "清理缓存文件");
				for (int i = 0; i < removeFactor; i++) {
					files[i].delete();
				}
			}
		} catch (Exception e1) {

		}
		if (Tools.getFreeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes the file only if it was last modified more than five days ago.
	 */
	public void removeExpiredCache(String dirPath, String filename) {

		File file = new File(dirPath, filename);

		if (System.currentTimeMillis() - file.lastModified() > mTimeDiff) {
			Log.i("ImageFileCache", "Clear some expiredcache files ");
			file.delete();
		}

	}

	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	private class FileLastModifSort implements Comparator<File> {
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

}
