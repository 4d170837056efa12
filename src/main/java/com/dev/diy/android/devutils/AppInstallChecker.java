/*
 * Asks the server, off the main thread, whether this device may install an offered app, and starts
 * its download if so. doInBackground hands off to checkAndDownload, which calls queryDid to post
 * the app id and parseResult to turn the JSON reply into a download id. A nonzero id builds a
 * DownloadNotifier from the title, message, link, icon and package name given to the constructor.
 * The result passed to onPostExecute is always true.
 */
package com.dev.diy.android.devutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;

import org.json.JSONObject;

public class AppInstallChecker extends AsyncTask {
	private Context context;
	private Bitmap icon;
	private String title;
	private String message;
	private String link;
	private String packageName;
	private int appId;

	public AppInstallChecker(Context context, Bitmap icon, String title,
			String message, String link, String packageName, int id) {
		this.context = context;
		this.icon = icon;
		this.title = title;
		this.message = message;
		this.link = link;
		this.packageName = packageName;
		this.appId = id;
	}

	/**
	 * Builds the check URL from the endpoint chosen for DevInstance.DEVUID, the install-check
	 * path, the app id and AppConfig.extraParams, then posts it with no form body.
	 */
	private int queryDid(int appId) {
		NetUtils netUtil = new NetUtils();
		String url = netUtil.selectEndpointUrl(DevInstance.DEVUID)
				+ netUtil.getInstallCheckUrl() + "appid=" + appId + "&"
				+ AppConfig.extraParams;
		String postResponse = netUtil.postForm(context, url, null, null);
		int did = parseResult(postResponse);
		return did;
	}

	/**
	 * Returns 0 for every outcome except status 1, so the caller treats 0 as no download; a "Null"
	 * or null reply, bad JSON or a missing field is logged and also yields 0.
	 */
	private int parseResult(String postResponse) {
		int did = 0;
		String message = null;
		try {
			if (postResponse.equals("Null")) {
				throw new Exception("服务器返回的字符串为空 >content:" + postResponse);
			}
			JSONObject json = new JSONObject(postResponse);
			int status = json.getInt("status");
			DevLog.logDownload("GEAsyncUrlChecker", "此软件安装状态" + status);
			if (status == 1) {
				// did表示此应用在服务器中的id值
				DevLog.logDownload("GEAsyncUrlChecker", "未安装");
				did = json.getInt("did");
			} else {
				message = "此设备已安装过此应用";
				NetUtils.showToast(context, message);
			}
		} catch (Exception e) {
			DevLog.logDebug("GEAsyncUrlChecker", e.toString());
		}
		return did;
	}

	protected Boolean checkAndDownload(Void... params) {
		int did = queryDid(appId);
		DevLog.logDownload("GEAsyncUrlChecker", "应用ID" + did);
		if (did != 0) {
			DownloadNotifier notify = new DownloadNotifier(context, title,
					message, link, icon, packageName, did);
			notify.start();
		}
		return true;
	}

	protected void handleResult(Boolean success) {
		super.onPostExecute(success);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return checkAndDownload((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
