/*
 * Completes DownloadNotifier.start when the download service had to be bound first. On connect it
 * stores the service in DevInstance.downService. Unless the package is already in
 * AppConfig.downloadingPackages, it then marks the package and starts the owner's download;
 * otherwise it shows a still-downloading toast. Disconnect clears the shared service reference.
 */
package com.dev.diy.android.devutils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;
import com.welrerio.ge.service.DownService;

class DownServiceConnection implements ServiceConnection {
	final DownloadNotifier owner;

	DownServiceConnection(DownloadNotifier downloadNotifier) {
		owner = downloadNotifier;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		DevLog.logDownload("GENotifiDownLoader", "绑定下载服务成功");
		DevInstance.downService = ((DownService.DownServiceBinder) service)
				.getDownService();
		if (!AppConfig.downloadingPackages.contains(owner.packageName)) {
			if (DevInstance.isDevShowRemindScore)
				NetUtils.showToast(owner.context, "恭喜你此次下载可以获得积分");
			AppConfig.downloadingPackages.add(owner.packageName);
			owner.startDownload();
		} else
			NetUtils.showToast(owner.context, owner.title + "正在下载中。。");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		DevLog.logDownload("GENotifiDownLoader", "绑定下载服务失败");
		DevInstance.downService = null;
	}
}
