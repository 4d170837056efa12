package com.welrerio.ge.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具
 */
public class NetWorkUtil {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    /**
     * 是否有可用于下载的网络
     */
    public static boolean checkDownloadNetWork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Any connected active network counts, whatever its type. No active network gives false.
        return info != null && info.isConnected();
    }

    /**
     * 下载地址的连接（未连接，跟随跳转）
     */
    public static HttpURLConnection getNetWorkConnect(String link) throws IOException {
        // openConnection does not connect yet, so callers can still add headers such as Range
        // before the first read.
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // HttpURLConnection follows a redirect only within the same protocol, so an http to https
        // hop is not followed.
        conn.setInstanceFollowRedirects(true);
        return conn;
    }
}
