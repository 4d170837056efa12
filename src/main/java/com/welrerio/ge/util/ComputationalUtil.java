package com.welrerio.ge.util;

import java.text.DecimalFormat;

/**
 * 计算工具
 */
public class ComputationalUtil {

    /**
     * 下载速度的字符串形式
     * @param speed 每秒字节数
     */
    public static String getDownloadSpeed(int speed) {
        // For example, 800 gives 800B/S, 1536 gives 1.5KB/S and 3145728 gives 3.00MB/S.
        if (speed < 1024) {
            return speed + "B/S";
        }
        double kb = speed / 1024.0;
        if (kb < 1024) {
            return new DecimalFormat("0.0").format(kb) + "KB/S";
        }
        return new DecimalFormat("0.00").format(kb / 1024) + "MB/S";
    }
}
