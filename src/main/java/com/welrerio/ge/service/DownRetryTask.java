/*
 * Runs once when its Timer fires, to retry a download whose connection never opened. If the task's
 * connection is still null, it calls getRequestSucceeded(true) on the task. While the downloader's
 * request count is below task.threadCount and the download is not cancelled, it bumps the count
 * and starts a fresh DownloadTask on the service pool. Otherwise it reports error 5 and frees the
 * slot. The timer is then cancelled, unless an exception escapes first, which run() only logs.
 */
package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载重试任务 <br/>
 * 用于当到达超时后重新下载<br/>
 */
class DownRetryTask extends TimerTask {

	final DownloadTask task;
	private final DownLoaderBean bean;
	private final Timer timer;

	DownRetryTask(DownloadTask task, DownLoaderBean bean, Timer timer) {
		this.task = task;
		this.bean = bean;
		this.timer = timer;
	}

	private void retryDownload(DownLoaderBean downloader) {
		// A non-null connection means the request got through before the timeout, so no retry
		// happens and only the timer is cancelled.
		if (task.connection == null) {
			task.getRequestSucceeded(true);

			// 如果没有超过最大请求次数，继续请求下载
			if (task.threadCount > downloader.getRequestDownNum()
					&& !downloader.isCancelDown()) {
				// With a count starting at 0 and threadCount 3, retries run at counts 0, 1 and 2;
				// the fourth timeout takes the error branch.
				downloader.setRequestDownNum(downloader.getRequestDownNum() + 1);
				downloader.setRunning(true);

				DownBean downBean = downloader.getDownBean();
				switch (task.service.downloaderMode) {
				// 自动验证md5模式
				case 1:
					task.service
							.log(downloader.getId()
									+ " 号下载空间，下载为，AOUT_MD5_VERIFY  自动验证md5模式,因down 请求超时，重新开启");
					DownloadTask downloadTask = null;
					// The path-and-md5 constructor is used only when both values are non-null and
					// non-empty.
					if (downBean != null
							&& downBean.getAbsoluteMd5() != null
							&& downBean.getAbsolutePath() != null
							&& downBean.getAbsoluteMd5().length() > 0
							&& downBean.getAbsolutePath().length() > 0) {

						downloadTask = new DownloadTask(task.service, downloader,
								downBean.getAbsolutePath(),
								downBean.getAbsoluteMd5());
					} else {
						downloadTask = new DownloadTask(task.service, downloader);
					}
					task.service.threadPoolExecutor.execute(downloadTask);

					break;

				default:
					break;
				}
			}
			// 若重试大于最大的请求次数，提示错误
			else {
				task.service
						.log(downloader.getId()
								+ " 号下载空间，下载为，AOUT_MD5_VERIFY  自动验证md5模式,因down 请求超时，而且已经超过了最大的错误次数,提示错误吧");
				DownBean bean = downloader.getDownBean();
				if(task.service.listener != null){
					task.service.listener.onDownError(bean, 5);
				}
				// Clearing the bean and running flag makes this slot idle, so the dispatcher can
				// fill it.
				downloader.setDownBean(null);
				downloader.setRequestDownNum(0);
				downloader.setRunning(false);
				downloader.setCancelDown(true);
			}
		}
		timer.cancel();
	}

	@Override
	public void run() {
		try {
			retryDownload(bean);
		} catch (Exception e) {
			task.service.log(e);
		}
	}

}
