package com.dev.diy.android.common;

/**
 * 已下载、等待安装的应用
 */
public class PendingInstall {
	private int id;
	private String packageName;

	public PendingInstall(int id, String packageName) {
		this.id = id;
		this.packageName = packageName;
	}

	public int getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}
}
