package com.dev.diy.android.devutils;

import android.widget.Toast;

import com.dev.diy.android.config.AppConfig;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.listener.DownLoadListener;

import java.io.File;
import java.util.Queue;

class DownloadEventListener implements DownLoadListener{
	final DownloadNotifier task;

	DownloadEventListener(DownloadNotifier task){
		this.task=task;
	}

	@Override
	public void onDownCancel(DownLoaderBean bean, int index) {
		task.logDebug(bean.getId()+" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u6682\u505c\u4e0b\u8f7d\u5143\u7d20\uff1a"+bean.getDownBean().getTitle()+"\n");
	}

	@Override
	public void onDownError(DownBean bean, int _errorType) {
		task.logDebug(bean.getTitle()+" \u4e0b\u8f7d\u5931\u8d25\uff0c\u9519\u8bef\u7c7b\u578b\u4e3a: "+_errorType+"\n");
		AppConfig.downloadingPackages.remove(bean.getPackageName());
		task.cancelNotification(bean);
	}

	@Override
	public void onDownFinish(DownBean fbean) {
		task.logDebug(fbean.getTitle()+" \u4e0b\u8f7d\u5b8c\u6210"+"\n");
		task.cancelNotification(fbean);
		String title=fbean.getTitle()+fbean.getPostfix();
		task.logDebug("finish--"+title);
		AppConfig.downloadingPackages.remove(fbean.getPackageName());
		File apkfile = new File(task.downloadDir,title);
		task.openInstaller(apkfile, fbean);
	}

	@Override
	public void onDownProgressChange(final DownBean bean, int speed,
			final int downloadedSize, final int totalSize){
		task.handler.post(new ProgressUpdater(DownloadEventListener.this,bean, downloadedSize, totalSize, speed));
	}

	@Override
	public void onDownStart(Queue _queue, DownLoaderBean _bean) {
		DownBean bean=_bean.getDownBean();
		task.logDebug(_bean.getId() +" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u4e0b\u8f7d\u5143\u7d20 : "+bean.getTitle()+" \u5f00\u59cb\uff01\n");
	}

	@Override
	public void onDownVerificationEggs(DownLoaderBean _bean) {
	}

	@Override
	public void onVerifyMd5(DownBean bean) {
	}

	/**下载元素被加入不同状态的下载队列对应的接口方法
	 * 1，成功加入下载队列
	 * 2，被分配到到  _index 下载空间
	 */
	@Override
	public void onDownQueueChange(Queue _queue, int _index, DownBean _bean,
			int _state) {
		DevLog.logDownload("GENotifiDownLoader",_state+"");
		switch (_state) {
		case 1:
			task.logDebug(_bean.getTitle()+" \u6210\u529f\u52a0\u5165\u4e0b\u8f7d\u961f\u5217"+"\n");
			task.showNotification();
			break;
		case 2:
			task.logDebug(_bean.getTitle()+" \u88ab\u5206\u914d\u5230\u5230 "+_index+" \u4e0b\u8f7d\u7a7a\u95f4"+"\n");
			break;
		default:
			break;
		}
	}

	@Override
	public void onDownRefused(Queue _queue, DownBean _bean, int _state) {
		switch (_state) {
		case 1:
			task.logDebug(_bean.getTitle()+"  \u6b63\u5728\u4e0b\u8f7d\uff0c\u65e0\u987b\u6dfb\u52a0"+"\n");
			Toast.makeText(task.context,_bean.getTitle()+" \u6b63\u5728\u4e0b\u8f7d",Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(task.context, _bean.getTitle()+" \u5df2\u52a0\u5165\u4e0b\u8f7d\u961f\u5217",Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
