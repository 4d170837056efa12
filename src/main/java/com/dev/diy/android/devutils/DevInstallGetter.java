/*
 * Watches package-added broadcasts and, when the added package is one queued in packageReadyList
 * by the installer step, claims the install reward for it. onReceive matches the package, removes
 * its entry and starts this object as a thread. run opens the new app, posts the stored download
 * id to the install-score endpoint and hands the reply to analysisDIDJson. That method adds scaled
 * points through ScoreManager and posts a ScoreNotifyTask to the main thread. The context, package
 * name and id set in onReceive are the values run later reads on the worker thread.
 */
package com.dev.diy.android.devutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.common.PendingInstall;
import com.dev.diy.android.devmain.DevInstance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 判断安装是否成功
  */
public class DevInstallGetter extends BroadcastReceiver implements Runnable {
	/**
	 * 等待安装的列表
	 */
	public static List<PendingInstall> packageReadyList = new ArrayList<PendingInstall>();
	private int softDID;
	private Context context = null;
	String packageName = null;
	private ScoreManager scoreUtil = null;
	private String install_action = "android.intent.action.PACKAGE_ADDED";

	private void logDebug(String logMessage) {
		if (DevInstance.isDevOpenTest)
			DevLog.logDebug("GESoftInspector", logMessage);
	}

	/**
	 * On status 1 the reward is the server's egg count times the local score parameter, truncated
	 * to int: 10 eggs with a parameter of 1.5 adds 15 points. Any other status forwards the server
	 * message to onScoreFailed. The return value is always 0.
	 */
	private int analysisDIDJson(String responseJson) {
		int postScorePoint = 0;
		try {
			if (responseJson.equals("Null") || responseJson.trim().length() <= 0
					|| responseJson == null)
				throw new Exception("服务器返回数据为空 content:" + responseJson);
			JSONObject jsonObject = new JSONObject(responseJson);
			int status = jsonObject.getInt("status");
			logDebug("这个应用此前的安装状态 status>" + status);
			if (status == 1) {
				// add score
				int scoreToAdd = jsonObject.getInt("egg");
				// 先获取系统内的积分参数
				float score = getScoreParam();
				// 换算后的实际积分
				float surplusScore = scoreToAdd * score;
				scoreUtil.addScore((int) surplusScore);
				// 移出正在下载的列表
				AppConfig.downloadingPackages.remove(packageName);
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new ScoreNotifyTask(this, scoreToAdd));
			} else {
				String message = jsonObject.getString("message");
				if (DevInstance.listenerManager != null)
					DevInstance.listenerManager.onScoreFailed(message);
			}
			if (packageReadyList.size() == 0)
				resetNotificationID();
		} catch (Exception exception) {
			exception.printStackTrace();
			logDebug("analysisJsonException");
		}
		return postScorePoint;
	}

	final float getScoreParam() {
		return scoreUtil.getScoreParam();
	}

	/**
	 * Runs once no installs are pending and sets the value under "geNotifyID" in the "spname"
	 * preferences back to 49999.
	 */
	private void resetNotificationID() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"spname", Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("geNotifyID", 49999).commit();
	}

	@Override
	@SuppressWarnings("static-access")
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		scoreUtil = new ScoreManager(context);
		if (intent.getAction().equals(install_action)) { // 如果接收到的是安装成功之后的广播
			// getDataString gives a "package:" URI, and dropping its first 8 characters leaves the
			// bare package name.
			packageName = intent.getDataString().substring(8);
			for (int i = 0; i < packageReadyList.size(); i++) {
				if (packageReadyList.get(i).getPackageName()
						.equalsIgnoreCase(packageName)) {
					logDebug("监听到了安装");
					softDID = packageReadyList.get(i).getId();
					// The entry is removed before the network call, so a repeated broadcast for
					// the same package finds no match and is not rewarded twice.
					packageReadyList.remove(i);
					Thread thread = new Thread(this);
					thread.start();
					return;
				}
			}
		}
	}

	@Override
	public void run() {
		logDebug("启动应用");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (intent != null)
			context.startActivity(intent); // 打开应用
		logDebug("准备增加金蛋");
		// 增加此次下载的金蛋数
		NetUtils netUtil = new NetUtils();
		String postResponse = netUtil.postForm(context, netUtil
				.selectEndpointUrl(DevInstance.DEVUID)
				+ netUtil.getInstallScoreUrl()
				+ "did="
				+ softDID
				+ "&do=1&" + AppConfig.extraParams, "", "");
		analysisDIDJson(postResponse);
		// 增加金蛋返回数据
		AppConfig.downloadingPackages.remove(packageName);
	}
}
