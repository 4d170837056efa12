package com.dev.diy.android.devutils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dev.diy.android.devmain.DevInstance;
import com.welrerio.ge.bean.DownBean;

/**
 * Posted when a download event indicates a change in progress.
 */
class ProgressUpdater implements Runnable {

	final DownloadEventListener listener;
	private final DownBean bean;
	private final int downloaded;
	private final int total;
	private final int speed;

	ProgressUpdater(DownloadEventListener listener, DownBean bean, int downloaded, int total, int _speed) {
		this.listener = listener;
		this.bean = bean;
		this.downloaded = downloaded;
		this.total = total;
		this.speed=_speed;
	}

	public void run() {
		DownloadNotifier tag = (DownloadNotifier) bean.getTag();
		DownloadNotifier task = listener.task;
		//计算下载完成的百分比
		float pres=(float)downloaded/total;
		//下载速度的字符串形式
		String factor =speed/1024+"KB/S";
		String allsize=DownloadNotifier.formatSize(downloaded)+"/"+DownloadNotifier.formatSize(total);
		String notificationID=bean.getId();
		task.logDebug(tag.title + "\t" + pres + "\t" + factor + "\t"+allsize+"\t"+notificationID);
		task.notification=tag.notification;
		if(task.notification!=null&&DevInstance.DEV_DOWN_STYLE==0){
			Context ctx = task.context;
			CharSequence contentTitle = tag.title;
			CharSequence contentText = "\u6b63\u5728\u4e0b\u8f7d\uff0c\u5df2\u5b8c\u6210" +(int)(pres*100)+"%";
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
			task.notification.setLatestEventInfo(ctx,contentTitle, contentText, contentIntent);
			task.notificationManager.notify(((DownloadNotifier) bean.getTag()).notificationId, task.notification);
		}else if(task.notification!=null&&DevInstance.DEV_DOWN_STYLE==1){
			task.notification.contentView.setTextViewText(NetUtils.getResourceId(task.context,"id", "genotidownTitle"), tag.title+" "+(int)(pres*100)+"%");
			task.notification.contentView.setProgressBar(NetUtils.getResourceId(task.context,"id", "genotidownProgress"), 100, (int)(pres*100), false);
			task.notificationManager.notify(((DownloadNotifier) bean.getTag()).notificationId, task.notification);
		}

	}
}
