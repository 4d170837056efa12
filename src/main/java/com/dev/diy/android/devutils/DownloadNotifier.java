/*
 * Downloads one app's APK through the shared download service and shows its notification. start
 * either binds the service, and DownServiceConnection finishes the job once connected, or, when
 * already bound, records the package in AppConfig.downloadingPackages and calls startDownload. A
 * package already downloading only gets a toast. startDownload describes the file in a DownBean
 * tagged with this notifier and registers a DownloadEventListener for it. openInstaller launches
 * the system installer and queues the package in DevInstallGetter.packageReadyList so the install
 * broadcast can be matched.
 */
package com.dev.diy.android.devutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.common.PendingInstall;
import com.dev.diy.android.devmain.DevInstance;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DownloadNotifier {
	/**
	 * Static, so unbindDownService releases whichever connection was bound last.
	 */
	public static ServiceConnection serviceConnection = null;
	Context context = null;
	NotificationManager notificationManager = null;
	Notification notification = null;
	String title = null;
	private String message = null;
	private Bitmap icon = null;
	private String link = null;
	String packageName = null;
	/**
	 * Holds the server download id, which also serves as the notification id and the prefix of the
	 * saved file name.
	 */
	int notificationId = 0;
	Handler handler = null;
	String downloadDir = Environment.getExternalStorageDirectory()+"/download/";

	LinearLayout contentLayout = null;
	public DownloadNotifier(Context context, String title,
			String message, String link,Bitmap icon, String packageName, int id) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.link = link;
		this.icon = icon;
		this.packageName = packageName;
		notificationId = id;
		this.handler = new Handler(context.getMainLooper());
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Returns an empty string for sizes of zero or less. Below 1024 KB it shows kilobytes with one
	 * decimal, otherwise megabytes with two: 2,621,440 bytes is 2560 KB, so it prints "2.50M".
	 */
	public static String formatSize(double fileS) {// 转换文件大小
		String fileSizeString ="";
		if(fileS>0)
		{
		DecimalFormat df = new DecimalFormat("#.0");
		
		double kb =fileS/1024;
		
		if(kb>1024)
		{
			DecimalFormat dfc = new DecimalFormat("#.00");		
			double m = kb/1024;
			fileSizeString =dfc.format(new BigDecimal(m))+"M";
		}
		else
		{
		fileSizeString = df.format(new BigDecimal(kb)) + "K";
		}
		}
		return fileSizeString;
	}
	
	public static void unbindDownService(Context mContext) {
		if (serviceConnection != null)
			mContext.unbindService(serviceConnection);
	}
	
	/**
	 * Cancels using the id of the notifier tagged on the bean, which need not be this instance.
	 */
	void cancelNotification(DownBean bean) {
		DownloadNotifier downLoader = (DownloadNotifier) bean.getTag();
		int notofyID = downLoader.notificationId;
		notificationManager.cancel(notofyID);
	}
	
	final void openInstaller(File apkfile, DownBean bean) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkfile),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		// The bean id is the download id, so DevInstallGetter can later claim the reward for the
		// right app once this package is installed.
		PendingInstall pi = new PendingInstall(Integer.valueOf(bean.getId()),
				bean.getPackageName());
		DevInstallGetter.packageReadyList.add(pi);
	}
	
	void logDebug(String logMessage) {
		if (DevInstance.isDevOpenTest) {
			// Keeps the text after the last dot of "class ...", the simple class name, as the log
			// tag.
			String packageName = getClass().toString();
			String className = packageName.substring(
					packageName.lastIndexOf(".") + 1, packageName.length());
			Log.e(className, logMessage);
		}
	}
	
	private void bindDownService() {
		Intent it = new Intent(context, DownService.class);
		// Starting the service as well as binding it keeps it running after unbindDownService.
		context.startService(it);
		serviceConnection = new DownServiceConnection(this);
		context.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	 final void startDownload() {
		// Does nothing until the service is bound.
		if (DevInstance.downService != null) {
			DownBean downBean = new DownBean();
			downBean.setDataType("1");
			downBean.setId(String.valueOf(notificationId));
			logDebug("softDID=" + downBean.getId());
			downBean.setPackageName(packageName);
			downBean.setPostfix(".apk");
			downBean.setSavePath(downloadDir);
			downBean.setTitle(notificationId + "_" + title);
			downBean.setLink(link);
			logDebug(link + "\t" + downBean.getId());
			// The saved file name is id, underscore, title and ".apk", for example "120_Game.apk"
			// in the download folder.
			downBean.setSaveFileName(downBean.getTitle()+ downBean.getPostfix());
			downBean.setTag(this);
			setDownListener();
			DevInstance.downService.down(downBean);
		}
	}
	 
	 private void setDownListener() {
			DevInstance.downService.setOnDownListener(new DownloadEventListener(this));
	}
	 
		// 显示下载进度
	 @SuppressWarnings("deprecation")
	final void showNotification() {
		notification = new Notification();
		notification.icon = AppConfig.iconResId;
		notification.when = System.currentTimeMillis();
		notification.tickerText = message;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Style 0 uses the standard notification layout. Any other value builds a custom layout
		// looked up by resource name, showing the title at 0% and an indeterminate progress bar.
		if(DevInstance.DEV_DOWN_STYLE == 0)
		{
			PendingIntent contentItent = PendingIntent.getActivity(context, 0,
					new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setLatestEventInfo(context, title, message,
					contentItent);
			notificationManager.notify(notificationId, notification);
		}else
		{
			notification.contentView = new RemoteViews(context.getPackageName(),
					NetUtils.getResourceId(context, "layout", "mobile7_ge_notidown"));
			
			if(icon != null)
				notification.contentView.setImageViewBitmap(
						NetUtils.getResourceId(context, "id", "genotidownIcon"),icon);
			notification.contentView.setTextViewText(NetUtils
					.getResourceId(context, "id", "genotidownTitle"), title
					+ " " + 0 + "%");
			notification.contentView.setProgressBar(NetUtils.getResourceId(
					context, "id", "genotidownProgress"), 100, 0, true);
		
			PendingIntent contentItent = PendingIntent.getActivity(context, 0,
					new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.contentIntent = contentItent;
			notificationManager.notify(notificationId, notification);
		}
		
	} 
	public void start() {
		DevLog.logDownload("GENotifiDownLoader", "开始绑定下载服务");
		if (DevInstance.downService == null) {
			bindDownService();
		} else if (!AppConfig.downloadingPackages.contains(packageName)) {
			if (DevInstance.isDevShowRemindScore) {
				NetUtils.showToast(context, "恭喜你此次下载可以获得积分");
			}
			AppConfig.downloadingPackages.add(packageName);
			startDownload();
		} else {
			NetUtils.showToast(context, title + "正在下载中。。");
		}

	}
}
