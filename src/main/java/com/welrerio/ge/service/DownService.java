/*
 * An Android Service that queues DownBean requests and runs them on a fixed array of downloader
 * slots. down() rejects duplicates found in a slot or in the queue, appends new ones to a
 * ConcurrentLinkedQueue, and then either starts a DownDispatcher thread or wakes the waiting one.
 * The dispatcher hands queued beans to idle slots, which run DownloadTask on the shared thread
 * pool. onCreate sets defaults that init() can replace. onDestroy stops the dispatcher, shuts the
 * pool down and closes the DB adapter. Log messages go both to an in-memory builder and to MMYLog.
 */
package com.welrerio.ge.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrerio.ge.adapter.DwonloadAPKThreadDBAdapter;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.listener.DownLoadListener;
import com.welrerio.ge.listener.DownStatisticsListener;
import com.welrerio.ge.util.MMYLog;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * 本服务支持多个任务下载
 */
public class DownService extends Service {

	/**
	 * onCreate uses DOWNLOADER_SIZE as the slot count and MIN/MAX as the pool's core and maximum
	 * thread counts.
	 */
	private static final int DOWNLOADER_SIZE = 3, MAX_THREAD_SIZE = 20, // 最大线程数
							 MIN_THREAD_SIZE = 10; // 最小线程数
	/** 自动验证MD5模式 */
	private final int AOUT_MD5_VERIFY = 1;
	/**
	 * 用户自定义验证模式
	 */
	private final int USER_DEFINED_VERIFY = 2;


	/** 下载服务器地址 */
	String locallApkHost[] = { "http://apka.market.example", "http://apkb.market.example","http://apkc.market.example"
													, "http://apkd.market.example", "http://apk.market.example"};

	String locallEggHost[] = {"http://apkegg.market.example"};

	String locallApkeHost[] = {"http://apke.market.example"};

	String locallMpkHost[] = {"http://mpka.market.example", "http://mpkb.market.example"};

	String loacallDownHost[] = {"http://down.mirror.example", "htt[://down.market.example"};

	/**
	 * 正在进行请求下载的队列
	 */
	Queue<DownBean> downTaskQueue = null;
	/**
	 * 下载 数组
	 */
	DownLoaderBean[] downloaderArray = null;
	/**
	 * 过滤的下载文件后缀
	 */
	private String[] downFileSuffix = null;
	/**
	 * 线程池
	 */
	ThreadPoolExecutor threadPoolExecutor = null;

	/**
	 * 运行模式
	 */
	int downloaderMode = AOUT_MD5_VERIFY;

	/**
	 * 记忆
	 */
	private Object memory = null;
	/**
	 * 下载分配线程
	 */
	private DownDispatcher checkRunnbale = null;

	/**
	 * 下载监听
	 */
	DownLoadListener listener = null;

	DownStatisticsListener ds_listener = null;

	/**
	 * 数据操作类
	 */
	public DwonloadAPKThreadDBAdapter downPositonDB=null;

    /**
     * 下载日志
     */
    private StringBuilder downLog = new StringBuilder(
            " * * * * * 示例电子市场下载日志  * * * * * \n"
                    + "下载过程遇到问题，可查看下载日志, 本功能记录相关下载的信息，主要解决不能成功下载的问题。"
                    + "如果您的下载还有问题的话，就截个异常信息图片告诉我们吧(*^__^*) ，  世界因你精彩，示例点亮移动生活!\n"
            + "主站: http://www.market.example  \n" + "论坛 : http://bbs.market.example  \n"
            + "技术QQ: 000000000 \n" + "(注：下载日志是用来让我们帮助您解决问题的，不提倡经常查看.不然会卡死(*^__^*) 嘻嘻……)\n"
    );


	/**
	 * Synchronized because the dispatcher and pool threads log at the same time, and StringBuilder
	 * appends must not interleave.
	 */
	synchronized void log(String message) {
        String tag = DownService.this.getClass().toString();
        downLog.append(message + "\n");
        MMYLog.i(tag, message);
    }

    /**
     * Only the message is kept in downLog; a throwable without a message appends the text "null".
     * The full throwable goes to MMYLog.e.
     */
    synchronized void log(Throwable e) {
        downLog.append(e.getMessage() + "\n");
        MMYLog.e(this.getClass().toString(), e);
    }

    public void handleError(Throwable e) {
        log(e);
    }

    String Channel = "";
    public void setChannel(String Channel) {
    	this.Channel = Channel;
	}

	/**
	 *  检查下载是否已存在
	 * @param downBean
	 * @return 1 正在下载，2 已存在下载队列中，3 不存在
	 */
	private int checkDownIsExist(DownBean downBean) {
		// Slots are searched before the queue, so a bean both running and queued yields 1.
		// Matching relies on DownBean.equals. Any exception is logged and the bean is then treated
		// as new (3).
		try {
			for (DownLoaderBean downloader : downloaderArray) {
				DownBean bean = downloader.getDownBean();
				if (bean != null)
					if (downBean.equals(bean))
						return 1;
			}
			Iterator<DownBean> iter = downTaskQueue.iterator();
			while (iter.hasNext()) {
				DownBean eachBean = iter.next();
				if (eachBean.equals(downBean))// 必须有 equals方法
				{
					return 2;
				}
			}
		} catch (Exception e) {
			log(e);
		}
		return 3;
	}

	/**
	 * 是否有下载器在下载中 <br/>
	 * @return true 有下载器在下载中<br/>
	 *         false 下载器都处于闲置状态中
	 */
	private boolean isDownLoaderDowning() {
		boolean isDowning = false;
		// Stops at the first running slot; an all-idle or empty array gives false.
		for (DownLoaderBean downloader : downloaderArray) {
			if (downloader.isRunning()) {
				isDowning = true;
				break;
			}
		}
		return isDowning;
	}

	public DownService() {
	}

	/**
	 * 启动数据库实例
	 */
	private void openDB(){
		// The adapter opens on a pool thread, so threadPoolExecutor must already be set, as
		// onCreate ensures.
		DbOpenRunnable dbOpenRunnable=new DbOpenRunnable(this);
		threadPoolExecutor.execute(dbOpenRunnable);
	}

	// 取消全部下载
	public void cancelAll(){
		// The queue iterator's remove() drops every queued bean. Each is reported with code 7
		// through a placeholder DownLoaderBean with id -1, because it never had a slot.
		try {
			Iterator<DownBean> iter = downTaskQueue.iterator();
			while (iter.hasNext()) {
				DownBean eachBean = iter.next();
				if (eachBean != null) {
					iter.remove();
					if(listener != null){
						DownLoaderBean bean = new DownLoaderBean(-1);
						bean.setDownBean(eachBean);
						listener.onDownCancel(bean, 7);
					}
				}
			}
		} catch (Exception e) {
			log(e);
		}
		// Running slots are only flagged. For example, DownRetryTask stops retrying once
		// isCancelDown is true.
		for (DownLoaderBean downloader : downloaderArray) {
			DownBean bean = downloader.getDownBean();
			if (bean != null) {
				downloader.setCancelDown(true);
			}
		}
	}

	/**
	 * 取消下载
	 * @param downBean
	 */
	public void cancelDown(DownBean downBean){
		// Removes every queued entry equal to downBean, not just the first. The listener receives
		// the caller's bean with code 6.
		try {
			Iterator<DownBean> iter = downTaskQueue.iterator();
			while (iter.hasNext()) {
				DownBean eachBean = iter.next();
				// 在下载队列中找到相同的下载
				if (eachBean != null) {
					if (eachBean.equals(downBean)) {
						iter.remove();
						if(listener != null){
							DownLoaderBean bean = new DownLoaderBean(-1);
							bean.setDownBean(downBean);
							listener.onDownCancel(bean, 6);
						}
					}
				}
			}
		} catch (Exception e) {
			log(e);
		}
		// A running match is only flagged for cancellation; the slot stays busy until its task
		// notices.
		for (DownLoaderBean downloader : downloaderArray) {
			DownBean bean = downloader.getDownBean();
			// 在下载器中找到下载
			if (bean != null) {
				if (bean.equals(downBean)) {
					downloader.setCancelDown(true);
				}
			}
		}
	}

	/**
	 *
	 * 为应用程序提供启动下载的方法 <br/>
	 * @param downBean
	 * @return 结果<br/>
	 *         1 正在下载 <br/>
	 *         2 下载列表中已经存在<br/>
	 *         4 加入下载列表成功<br/>
	 *         5 加入下载列表失败
	 */
	public int down(DownBean downBean) {// 判断是否在下载队列中
		// Example: a bean already held by slot 2 gets 1 and is refused. A new bean gets 3, is
		// offered, and the result becomes 4.
		int checkDownResult = checkDownIsExist(downBean);
		switch (checkDownResult) {
		case 1: {
			log(downBean.getId() + "  " + downBean.getTitle() + "因为相同的元素正在下载！！ "
					+ "加入下载队列失败！！");
			if (listener != null) {
				listener.onDownRefused(downTaskQueue, downBean,
						checkDownResult);
			}
		}
			break;
		case 2: {
			log(downBean.getId() + "  " + downBean.getTitle() + "因为相同的元素已存在队列中！！ "
					+ "加入下载队列失败！！");
			if (listener != null) {
				listener.onDownRefused(downTaskQueue, downBean,
						checkDownResult);
			}
		}
			break;
		case 3: {
			// offer on an unbounded queue always returns true, so in practice case 3 ends in 4.
			boolean entryResult = downTaskQueue.offer(downBean);
			if (entryResult) {
				checkDownResult = 4;
			} else {
				checkDownResult = 5;
			}
			log(downBean.getId() + "  " + downBean.getTitle() + "加入下载队列，结果为："
					+ entryResult);
			if (entryResult && listener != null) {
				listener.onDownQueueChange(downTaskQueue, -1, downBean, 1);
			}
			if (!entryResult) {
				listener.onDownRefused(downTaskQueue, downBean,
						checkDownResult);
			}
			// 如果分配进程未工作
			if (checkRunnbale == null || !checkRunnbale.running) {
				checkRunnbale = new DownDispatcher(this);
				Thread t = new Thread(checkRunnbale);
				t.start();
			} else {
				// notifyAll must be called while holding the dispatcher's monitor, or Java throws
				// IllegalMonitorStateException.
				synchronized (checkRunnbale) {
					checkRunnbale.notifyAll();
				}
			}
		}
			break;
		default:
			break;
		}
		return checkDownResult;
	}

	/**
	 * 过滤下载的Url
	 */
	public boolean downUrlFilter(String downApk) {
		boolean isDownApk = false;
		// Takes the text after the last '.', lowercased: "x/Game.APK" gives "apk". With no dot,
		// lastIndexOf is -1, so the whole string is compared. Suffix entries are compared as
		// given, so only lowercase entries can match.
		String suffix = downApk.substring(downApk.lastIndexOf(".") + 1,
				downApk.length()).toLowerCase();
		for (int i = 0; i < downFileSuffix.length; i++) {
			if (suffix.equals(downFileSuffix[i])) {
				isDownApk = true;
				break;
			}
		}
		return isDownApk;
	}

	/**
	 * Returns the first slot whose bean id equals downBeanId, or -1. Empty slots are skipped.
	 */
	public int getDownLoaderIndexById(String downBeanId) {
		DownBean downBean = null;
		for (int i = 0; i < downloaderArray.length; i++) {
			downBean = downloaderArray[i].getDownBean();
			if (downBean == null) {
				continue;
			}
			if (downBean.getId().equals(downBeanId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the live builder itself, so callers see later appends and any changes they make
	 * affect the log.
	 */
	public StringBuilder getDownLog() {
		return downLog;
	}

	public int getDowningNumber() {
		int downingNumber = 0;
		// The array reference is copied once, so an init() call that replaces the field cannot
		// change the length partway through the count.
		DownLoaderBean[] downloaderArray = this.downloaderArray;
		int length = downloaderArray.length;
		int index = 0;
		while (true) {
			if (index < length) {
				if (downloaderArray[index].isRunning()) {
					downingNumber++;
				}
				index++;
			} else {
				return downingNumber;
			}
		}
	}


	public DownLoaderBean[] getDownloaderArray() {
		return downloaderArray;
	}

	public Object getMemory() {
		return memory;
	}

	/**
	 *  资源初始化
	 * @param maxQueueSize 下载器数组尺寸（即可同时下载的数目）
	 * @param downloaderMode 运行模式
	 * @param aimFileSuffix 过滤的下载文件后缀
	 * @param threadPollExecutor 线程池
	 */
	public void init(int maxQueueSize, int downloaderMode, String[] aimFileSuffix,ThreadPoolExecutor threadPollExecutor 	) {

		log("资源开始初始化...");
		// Replaces the queue and slots outright. Beans queued or running beforehand are no longer
		// seen by down(), cancel methods or the dispatcher, which reads these fields on each pass.
		downTaskQueue = new ConcurrentLinkedQueue<DownBean>();
		downloaderArray = new DownLoaderBean[maxQueueSize];
		for (int i = 0; i < maxQueueSize; i++) {
			downloaderArray[i] = new DownLoaderBean(i);
		}
		this.downloaderMode = downloaderMode;
		this.downFileSuffix =aimFileSuffix ;
		// 关闭原有的线程池
		if(this.threadPoolExecutor!=null){
			// shutdown() stops new submissions, but tasks already submitted to the old pool still
			// run.
			this.threadPoolExecutor.shutdown();
			this.threadPoolExecutor=null;
		}
		this.threadPoolExecutor=threadPollExecutor;
		log("资源开始初始化成功，" +
				"并发下载任务数为：" + maxQueueSize +
				"   线程池维护最小线程数：" + this.threadPoolExecutor.getCorePoolSize() +
				"   最大线程数: " + this.threadPoolExecutor.getMaximumPoolSize());


	}

	public boolean isDownServiceDowning() {
		// Gives the same answer as !isEmpty(): busy while anything is queued or any slot is
		// running.
		if (!downTaskQueue.isEmpty()) {
			return true;
		}
		/* 下载队列为空，进一步确认下载器队列是空的 */
		return isDownLoaderDowning();
	}

	/**
	 * 是否当前下载器为空闲 <br/>
	 * true 空闲 <br/>
	 * false 没空闲<br/>
	 */
	public boolean isEmpty() {
		boolean isEmpty = downTaskQueue.isEmpty();
		if (isEmpty) {
			for (DownLoaderBean downloader : downloaderArray) {
				if (downloader.isRunning()) {
					isEmpty = false;
					break;
				}
			}
		}
		return isEmpty;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder holding a direct reference to this service, so clients call
		// its methods in-process.
		DownServiceBinder downBinder = new DownServiceBinder(this);
		return downBinder;
	}

	@Override
	public void onCreate() {
		log("创建下载服务，资源开始初始化...");
		downTaskQueue = new ConcurrentLinkedQueue<DownBean>();
		downloaderArray = new DownLoaderBean[DOWNLOADER_SIZE];
		for (int i = 0; i < DOWNLOADER_SIZE; i++) {
			downloaderArray[i] = new DownLoaderBean(i);
		}
		downloaderMode = AOUT_MD5_VERIFY;
		downFileSuffix = new String[]{"apk", "mpk"};// 只有扩展名为apk或mpk的文件才会被下载
		// A keep-alive of 0 ms means threads above the core count end as soon as they are idle.
		threadPoolExecutor = new ThreadPoolExecutor(MIN_THREAD_SIZE, MAX_THREAD_SIZE, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

		// 开启数据库
		openDB();

		super.onCreate();
		log("资源开始初始化成功，并发下载任务数为：" + DOWNLOADER_SIZE + "   线程池维护最小线程数：" + MIN_THREAD_SIZE +
							"   最大线程数: " + MAX_THREAD_SIZE);

	}

	@Override
	public void onDestroy() {
		// running is cleared before notifyAll, so the woken dispatcher fails its check and leaves
		// its loop. If it is in its 2-second sleep, it exits after that sleep.
		if (checkRunnbale != null) {
			checkRunnbale.running = false;
			synchronized (checkRunnbale) {
				checkRunnbale.notifyAll();
			}
		}
		if(threadPoolExecutor!=null){
			threadPoolExecutor.shutdown();
			threadPoolExecutor=null;
		}
		if(downPositonDB!=null){
			// The adapter is closed only if the asynchronous open has set it.
			downPositonDB.close();
		}
		super.onDestroy();
	}


	public void setDownStatisticsListener(DownStatisticsListener downStatisticsListener) {

		ds_listener = downStatisticsListener;

	}

	public void setMemory(Object memory) {
		this.memory = memory;
	}

	public void setOnDownListener(DownLoadListener downLoadListener) {
		listener = downLoadListener;
	}

    /**
     * Hands bound clients the DownService instance so they can call down(), cancelDown() and the
     * listener setters directly.
     */
    public static class DownServiceBinder extends Binder {
        private final DownService service;

        DownServiceBinder(DownService service) {
            this.service = service;
        }

        public DownService getDownService() {
            return service;
        }
    }

}
