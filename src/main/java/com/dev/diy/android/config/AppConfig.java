package com.dev.diy.android.config;

import com.dev.diy.android.devutils.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 的公共配置
 */
public class AppConfig {
	/** 每个请求都带的参数 */
	public static String commonParams = "";
	/** 安装检查和奖励请求带的参数 */
	public static String extraParams = "";
	/** 积分文件所在目录 */
	public static String dataDir = FileUtil.dataDir;
	/** 初始积分：不送积分 */
	public static int defaultScore = 0;
	/** 正在下载的包名 */
	public static List downloadingPackages = new ArrayList();
	/** 下载通知的图标 */
	public static int iconResId = android.R.drawable.stat_sys_download;
	public static String imei = "";
	public static String wifiMac = "";
}
