package com.welrerio.ge.util;

import android.util.Log;

/**
 * 下载服务的日志
 */
public class MMYLog {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, Throwable e) {
        // getMessage may be null. String.valueOf turns that into the text "null", so Log.e always
        // gets a message.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
