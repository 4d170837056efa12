package com.welrerio.ge.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * http 请求工具
 */
public class HTTPTools {
    private static HTTPTools instance = null;

    private HTTPTools() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HTTPTools getInstance() {
        if (instance == null) {
            instance = new HTTPTools();
        }
        return instance;
    }

    /**
     * 以表单方式 POST keys/values，返回响应内容
     */
    public String sendPostRegData(String url, String[] keys, String[] values) throws Exception {
        StringBuilder form = new StringBuilder();
        // Keys and values pair by index, so values must be at least as long as keys. A null value
        // is sent empty: keys {a,b} with values {1,null} gives a=1&b=.
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both timeouts are 10 s. When one is hit, an exception reaches the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws on an HTTP error status, so such replies reach the caller as
            // exceptions rather than as bodies.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // disconnect runs even when writing or reading throws.
            conn.disconnect();
        }
    }
}
