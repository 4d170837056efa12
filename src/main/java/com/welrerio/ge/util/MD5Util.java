package com.welrerio.ge.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * md5 工具
 */
public class MD5Util {

    /**
     * 文件的 md5 值（小写十六进制），读取失败返回 null
     */
    public static String GetFileMD5(String path) {
        InputStream in = null;
        try {
            // Any failure, such as a missing file or a read error, yields null, so callers must
            // check for null before comparing hashes.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff keeps negative bytes to two digits, and %02x keeps leading zeros, so
                // the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                // A failed close is ignored and does not change the returned hash.
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
