package com.dev.diy.android.devfun;

import android.graphics.Bitmap;

/**
 * 应用列表中的一项
 */
class AppInfo {
	private int appId;
	private String downloadUrl;
	private Bitmap icon;
	private String title;
	private String recommend;
	private String sendType;
	private String buttonUnit;
	private int egg;
	private String packageName;
	private String logo;
	private boolean installed = false;

	AppInfo(int install, int appId, String downloadUrl, Bitmap icon,
			String title, String recommend, String sendType,
			String buttonUnit, int egg, String packageName, String logo) {
		this.appId = appId;
		this.downloadUrl = downloadUrl;
		this.icon = icon;
		this.title = title;
		this.recommend = recommend;
		this.sendType = sendType;
		this.buttonUnit = buttonUnit;
		this.egg = egg;
		this.packageName = packageName;
		this.logo = logo;
	}

	int getAppId() {
		return appId;
	}

	String getDownloadUrl() {
		return downloadUrl;
	}

	Bitmap getIcon() {
		return icon;
	}

	void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	String getTitle() {
		return title;
	}

	String getRecommend() {
		return recommend;
	}

	String getSendType() {
		return sendType;
	}

	String getButtonUnit() {
		return buttonUnit;
	}

	int getEgg() {
		return egg;
	}

	String getPackageName() {
		return packageName;
	}

	String getLogo() {
		return logo;
	}

	boolean isInstalled() {
		return installed;
	}

	void setInstalled(boolean installed) {
		this.installed = installed;
	}
}
