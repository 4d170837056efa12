package com.dev.diy.android.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.dev.diy.android.devutils.AppInstallChecker;

/**
 * 一条 mini 广告
 */
public class AdItem {
	private int appid;
	private int linktype;
	private String download;
	private String title;
	private String recommend;
	private Bitmap icon;
	private String packagename;

	public AdItem(int appid, int linktype, String download, String title,
			String recommend, Bitmap icon, String packagename) {
		this.appid = appid;
		this.linktype = linktype;
		this.download = download;
		this.title = title;
		this.recommend = recommend;
		this.icon = icon;
		this.packagename = packagename;
	}

	public String describe() {
		return "appid=" + appid + "\tlinktype=" + linktype + "\ttitle=" + title
				+ "\tpackagename=" + packagename + "\tdownload=" + download;
	}

	/**
	 * 与弹出广告的点击相同：检查安装，再下载
	 */
	public void open(Context context) {
		new AppInstallChecker(context, icon, title, recommend, download,
				packagename, appid).execute(new Void[0]);
	}
}
