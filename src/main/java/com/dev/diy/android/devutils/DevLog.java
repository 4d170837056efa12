package com.dev.diy.android.devutils;

import android.util.Log;

import com.dev.diy.android.devmain.DevInstance;

public class DevLog {
	private static String tag = "DEV";

	public static void logDebug(String msg, String inf) {
		if (DevInstance.isDevOpenTest)
			Log.d(tag, msg + "\n - > " + inf);
	}
	public static void logError(String msg, String inf){
		if (DevInstance.isDevOpenTest)
			Log.e(tag, msg + "\n - > " + inf);
	}
	/**
	 * 输出下载相关的调试日志
	 */
	public static void logDownload(String msg, String inf) {
		if (DevInstance.isDevOpenTest)
			Log.d("downCase", msg + "\n - > " + inf);
	}
}
