package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

/**
 * DownService的下载分配线程<br/>
 *  若下载列表为空，则等待下载元素，具体通过wait()<br/>
 * 若下载列表不为空，则启动空闲的线程<br/>
 */
final class DownDispatcher implements Runnable {
	/**
	 * 下载服务
	 */
	final DownService service;
	/**
	 * Set when created, so down() sees it before the thread runs; cleared by onDestroy.
	 */
	volatile boolean running;

	DownDispatcher(DownService service) {
		this.service = service;
		running = true;
	}

	/**
	 * Takes the head of the queue into this slot, marks the slot running and clears any earlier
	 * cancel flag before the task is submitted.
	 */
	private boolean startNextDownload(DownLoaderBean downloader) {
		boolean isStarted = false;
		DownBean downBean = service.downTaskQueue.poll();// 取出元素
		if (downBean != null) {// 找到下载元素
			downloader.setDownBean(downBean);
			downloader.setRunning(true);
			downloader.setCancelDown(false);
			// 检查模式
			switch (service.downloaderMode) {
			// 客户端自动检查md5值
			case 1:
				service.log(downloader.getId() + " 号下载空间，下载为，AOUT_MD5_VERIFY "+
                          " 自动验证md5模式");

				DownloadTask downloadTask = new DownloadTask(service,
						downloader);
				service.threadPoolExecutor.execute(downloadTask);

				break;

			default:
				break;
			}
			isStarted = true;
		}

		return isStarted;
	}

	@Override
	public void run() {
		// Runs until the service's onDestroy clears running.
		while (running) {
			if (!service.downTaskQueue.isEmpty()) {// 下载队列存在元素
				for (int i = 0; i < service.downloaderArray.length; i++) {
					DownLoaderBean downloader = service.downloaderArray[i];
					if (!downloader.isRunning()) {// 是否有空闲的空间
						/*
						 * 为空闲的下载空间设置下载
						 */
						boolean isStarted = startNextDownload(downloader);
						if (service.listener != null && isStarted) {
							DownBean bean = downloader.getDownBean();
							service.log(i + " 号下载空间，开始下载，下载元素为："
									+ bean.getId() + "  " + bean.getTitle());
							service.listener.onDownQueueChange(
									service.downTaskQueue, i, bean,
									2);
							service.listener.onDownStart(
									service.downTaskQueue, downloader);
						}
					}
				}
				try {
					// While work is queued, idle slots are checked every 2 s. A freed slot can
					// therefore wait up to 2 s before it takes the next item.
					Thread.sleep(2000L);// 下载检查2秒执行一次
				} catch (InterruptedException e) {
					service.log(e);
				}
			}//检测已经处于空闲状态
			// 下载检查没有下载列表检测下载过程要等待
			else {
				try {
					synchronized (this) {
						// Wakes through down()'s or onDestroy's notifyAll; both change what is
						// checked here first.
						if (running && service.downTaskQueue.isEmpty()) {
							wait();
						}
					}
				} catch (Exception e) {
					service.log(e);
				}
			}
		}
		running = false;
	}
}
