/*
 * Runs one download for the DownBean held by a DownLoaderBean. It picks a request type from the
 * link's host and from whether a path and md5 are already known, then opens a probe HTTP
 * connection and reuses or resets the local file. It then splits the remaining byte range across
 * FileDownloadThread workers on the service's thread pool and polls them once a second until every
 * range is written, the loader is cancelled or the network check fails. Each second it restarts
 * workers that stopped early, averages the speed over the last five samples and, every tenth tick
 * per worker, stops slow workers so they restart on the fastest source. run() hands control to
 * retryDownload(), which calls performDownload() and re-enters itself after failures up to fixed
 * limits, then verifies the md5 and reports through the service's two listeners. Retry counters,
 * the md5 map, the speed samples and the fast-source hint are fields shared by all of these calls.
 */
package com.welrerio.ge.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoadWrokManager;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.util.ComputationalUtil;
import com.welrerio.ge.util.FileDownloadThread;
import com.welrerio.ge.util.HTTPTools;
import com.welrerio.ge.util.MD5Util;
import com.welrerio.ge.util.NetWorkUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * 下载任务管理类，可以用来执行下载任务，也可以用来动态调整下载线程的数量
 */
final class DownloadTask implements Runnable {

    /**
     * 主动网络下载任务
     */
    private final int TYPE_NORMAL = 0;
    /**
     * 向备用地址请求下载任务
     */
    private final int TYPE_STANDBY = 1;
    /**
     * 断点续传任务
     */
    private final int TYPE_CONTINUE = 2;
    /**
     * 向mpk备用地址请求下载任务
     */
    private final int TYPE_MPK_STANDBY = 3;
    /**
     * 未知链接类型。用户数据断点续传
     */
    private final int TYPE_UNKNOWN = 4;
    /**
     * mpk资源
     */
    private final int TYPE_MPK = 5;

    /**
     * 标准下载错误次数：1
     */
    private final int ERROR_COUNT_1 = 1;
    /**
     * 标准下载错误次数：2
     */
    private final int ERROR_COUNT_2 = 2;
    /**
     * 标准下载错误次数：3
     */
    private final int ERROR_COUNT_3 = 3;
    /**
     * 标准下载错误次数：4
     */
    private final int ERROR_COUNT_4 = 4;
    /**
     * 标准下载错误次数：5
     */
    private final int ERROR_COUNT_5 = 5;

    /**
     * Owning service: supplies the host arrays, the position database, the thread pool, both
     * listeners, the URL filter, logging and error handling used throughout this class.
     */
    final DownService service;
    /**
     * Holds the DownBean being downloaded together with the cancel and running flags;
     * retryDownload clears its DownBean once a download ends, and run() dereferences that bean
     * before anything else.
     */
    private DownLoaderBean loaderBean = null;
    /**
     * Server md5 per down id, read by verifyMd5; filled from absoluteMd5 or by fetchMd5FromServer,
     * and a stored null means the server returned no md5.
     */
    private Map<String, String> serverMd5s = new HashMap<String, String>();// 存放每个下载资源的md5值
    /**
     * The id of the current down is put here with a null value at the start of every
     * performDownload attempt.
     */
    private Map<String, String> pendingDownloads = new HashMap<String, String>(); // 存放正在进行下载的down的id
    /**
     * Looked up by down id when the resolved path fails the service's URL filter; a non-empty
     * entry is passed through the same filter.
     */
    private Map<String, String> backupUrls = new HashMap<String, String>();// url
    /**
     * Per-second byte gaps keyed by tick number modulo 5 ("0" to "4"), so at most five samples
     * exist for averageSpeed; cleared after a 20-second stall.
     */
    private Map<String, Integer> speedSamples = new HashMap<String, Integer>();// 存放最近几秒的下载速度

    private int maxWaitSeconds = 15;
    /**
     * Key "url" holds the source of the fastest worker found by adjustThreads; the restart step
     * prefers it when it differs from the stopped worker's own URL, and it is cleared after a
     * 20-second stall.
     */
    private Map<String, String> urlHints = new HashMap<String, String>();
    /**
     * Failed attempts while the network is up; retryDownload gives up when it reaches 5, and
     * performDownload uses it to pick hosts (retryCount % host count) and to shift which URL each
     * worker starts on.
     */
    private int downRetryCount = 0;
    /**
     * 网络环境不好的时候重新开启下载的次数
     */
    private int networkRetryCount = 0;

    /**
     * 每 10 次检测时，这段时间下载的数据少于该值，暂停该线程
     */
    private int minSpeedBytes = 2048;

    private int maxRetries = 10;
    int threadCount = 5;
    /**
     * Probe connection of the current attempt, used only for the resolved URL, content length and
     * headers; reset to null at the start of performDownload and disconnected in its finally
     * block.
     */
    HttpURLConnection connection = null;
    /**
     * Timeout flag behind getRequestSucceeded; reading true right after the normal request makes
     * performDownload return status 7.
     */
    private boolean lastResult = false;
    /**
     * Set on each attempt from the response headers; when false the whole file is given to a
     * single worker.
     */
    private boolean supportsRange = false;

    /**
     * When absolutePath and absoluteMd5 are both non-empty, classifyUrl picks the standby-type
     * branches, the standby requests append absolutePath to a host, and the md5 is stored without
     * a server lookup; the continue and unknown request paths overwrite both from the DownBean.
     */
    private String absolutePath = null;
    private String absoluteMd5 = null;

    /**
     * 服务器请求地址超时的时间
     */
    private long timeoutMillis = 5000;

    /**
     * 构造方法
     */
    public DownloadTask(DownService service, DownLoaderBean loaderBean) {
        // Leaves path and md5 null, so classifyUrl takes its first branch (continue, unknown,
        // normal or mpk) and the md5 has to be fetched from the server.
        this.service = service;
        this.loaderBean = loaderBean;

    }

    /**
     * Supplying a non-empty path and md5 selects the standby branches of classifyUrl and lets
     * performDownload store the md5 directly instead of starting a lookup.
     */
    public DownloadTask(DownService service, DownLoaderBean loaderBean,
                        String absolutePath, String absoluteMd5) {
        this.service = service;
        this.loaderBean = loaderBean;
        this.absolutePath = absolutePath;
        this.absoluteMd5 = absoluteMd5;
    }

    /**
     * 下载的方法
     *
     * @param retryCount 已经重复下载的次数
     */
    private int performDownload(int retryCount) {
        // Results handed to retryDownload: 1 all ranges written, 2 error or network lost, 4
        // cancelled, 6 already complete and verified, 7 normal request timed out; until the end
        // the variable first holds the request type from classifyUrl.
        int status = TYPE_NORMAL;
        DownBean downBean = loaderBean.getDownBean();
        downBean.setDownloadSpeed(0);//下载速度初始为 0
        connection = null;

        pendingDownloads.put(downBean.getId(), null);

        DownLoadWrokManager[] downLoadWrokManagers = null;
        try {

            // 马甲和客户端 请求开始下载
            if (service.ds_listener != null) {
                service.ds_listener.onIntoDownloadMethod(loaderBean);
            }
            // Picks the request branch below; see classifyUrl for how the link's host and the
            // known path and md5 map to a type.
            status = classifyUrl(downBean);
            String type = "下载状态类型为： " + status;
            service.log(type);
            switch (status) {
                // mpk and continue types share this branch and request the DownBean's current link
                // reported as a continue request.
                case TYPE_MPK:
                case TYPE_CONTINUE:// 继续下载
                    if (service.ds_listener != null) {
                        service.ds_listener.onRequestContinueDownStart(loaderBean);
                    }
                    if (retryCount == ERROR_COUNT_4) {
                        if (hostMatches(service.locallApkHost, downBean.getLink())) {
                            String[] urls = rotateUrls(service.locallApkeHost, downBean.getLink());
                            if (urls != null && (urls.length > 0 && urls[0] != null && urls[0].length() > 0)) {
                                downBean.setLink(urls[0]);
                            }
                        }
                        service.log("错误次数为：" + retryCount + "引用的下载地址为：" + downBean.getLink());
                    }
                    this.connection = openConnection(downBean, TYPE_CONTINUE);
                    // Copied back from the DownBean so that the write-back after the request
                    // stores them unchanged.
                    absoluteMd5 = downBean.getAbsoluteMd5();//下载时获取的md5
                    absolutePath = downBean.getAbsolutePath();//保存的文件，绝对路径保存不变
                    if (service.ds_listener != null && connection != null) {
                        service.ds_listener.onRequestContinueDownSuccess(loaderBean);
                    }
                    break;
                // Links on an mpk host without a known path and md5 land here; the request works
                // like a continue request, and openConnection maps this type to the same continue
                // error callback.
                case TYPE_UNKNOWN:
                    if (service.ds_listener != null) {
                        service.ds_listener.onRequestContinueDownStart(loaderBean);
                    }
                    this.connection = openConnection(downBean, TYPE_UNKNOWN);
                    absoluteMd5 = downBean.getAbsoluteMd5();
                    absolutePath = downBean.getAbsolutePath();
                    if (service.ds_listener != null && connection != null) {
                        service.ds_listener.onRequestContinueDownSuccess(loaderBean);
                    }
                    break;
                case TYPE_NORMAL: // 请求主动网络下载
                    // A normal link gets "-" plus the service channel appended, and the contains
                    // check keeps a retry from appending it twice. Example: link .../d/123 with
                    // channel c7 becomes .../d/123-c7.
                    if (downBean.getLink() != null && (service.Channel != null && !downBean.getLink().contains(service.Channel))) {
                        downBean.setLink(downBean.getLink() + "-" + service.Channel);
                    }
                    // The DownRetryTask timer is scheduled before the request so that it runs
                    // alongside it for timeoutMillis (5000 ms).
                    scheduleTimeout(loaderBean);
                    if (service.ds_listener != null) {
                        service.ds_listener.onRequestDownStart(loaderBean);
                    }
                    long time = System.currentTimeMillis();
                    this.connection = openConnection(downBean, TYPE_NORMAL);
                    // The request counts as timed out when the shared flag reads true or no
                    // connection came back; if the attempt took no longer than timeoutMillis the
                    // thread still sleeps one second, and status 7 is only logged by
                    // retryDownload, with no retry.
                    if (getRequestSucceeded(null) || connection == null) {
                        if (service.ds_listener != null) {
                            service.ds_listener.onRequestDownTimeOut(loaderBean);
                        }
                        if (System.currentTimeMillis() - time <= timeoutMillis) {
                            Thread.sleep(1000);
                        }
                        status = 7;//标准下载 超时
                        return status;
                    } else {
                        if (service.ds_listener != null && connection != null) {
                            service.log(downBean.getId() + " " + this.absolutePath + " 请求down成功");
                            service.ds_listener.onRequestDownSuccess(loaderBean);
                        }
                    }
                    break;
                case TYPE_STANDBY:// 备用地址
                    // Standby host choice: on the fourth failed attempt a non-egg link uses apke
                    // host [4 % count] plus absolutePath while an egg link keeps its link;
                    // otherwise egg links use an egg host and others an apk host, indexed by
                    // retryCount % count. Example: three apk hosts and retryCount 2 pick the third
                    // host.
                    if (retryCount == ERROR_COUNT_4) {
                        if (downBean.isEgg()) {
                            service.log("apk备用地址下载→ 金蛋 ,错误次数→" + retryCount + "：" + downBean.getLink());
                        } else {
                            downBean.setLink(service.locallApkeHost[retryCount % service.locallApkeHost.length] + absolutePath);
                            service.log("apke备用地址下载：错误次数→" + retryCount + ": " + downBean.getLink());
                        }
                    } else {
                        if (downBean.isEgg()) {
                            downBean.setLink(service.locallEggHost[retryCount % service.locallEggHost.length] + absolutePath);
                            service.log("apk备用地址下载→ 金蛋：" + downBean.getLink());
                        } else {
                            downBean.setLink(service.locallApkHost[retryCount % service.locallApkHost.length] + absolutePath);
                            service.log("apk备用地址下载→ 正常资源：" + downBean.getLink());
                        }
                    }
                    if (service.ds_listener != null) {
                        service.ds_listener.onRequestStandbyDownStart(loaderBean);
                    }
                    this.connection = openConnection(downBean, TYPE_STANDBY);
                    if (service.ds_listener != null && connection != null) {
                        service.log(downBean.getId() + " " + this.absolutePath + " 请求备用地址成功");
                        service.ds_listener.onRequestStandbyDownSuccess(loaderBean);
                    }
                    break;
                case TYPE_MPK_STANDBY:// 备用地址
                    // The mpk standby request uses the first mpk host plus absolutePath; spreading
                    // workers over other hosts is left to buildUrlList.
                    downBean.setLink(service.locallMpkHost[0] + absolutePath);
                    service.log("mpk备用地址下载→ 正常资源：" + downBean.getLink());
                    if (service.ds_listener != null) {
                        service.ds_listener.onRequestStandbyDownStart(loaderBean);
                    }
                    this.connection = openConnection(downBean, TYPE_MPK_STANDBY);
                    if (service.ds_listener != null && connection != null) {
                        service.log(downBean.getId() + " " + this.absolutePath + " 请求备用地址成功");
                        service.ds_listener.onRequestStandbyDownSuccess(loaderBean);
                    }
                    break;
            }

            // Cancellation is checked as soon as the request returns, before any file work, and
            // yields status 4.
            if (loaderBean.isCancelDown()) {
                status = 4;
                return status;
            }

            // 开启下载
            URL url = this.connection.getURL();
            // openConnection only returns connections with a positive content length, so fileSize
            // is above 0 here; it is an int, and the block arithmetic below stays in int.
            int fileSize = connection.getContentLength(); // 获取远程文件大小
            downBean.setSize(fileSize);
            File downPath = new File(downBean.getSavePath());
            downPath.mkdirs();
            // The URL after redirects replaces the link and is also stored as the after-jump link,
            // so a later attempt requests it directly.
            String path = url.toString();
            String getPath = url.getPath();
            downBean.setLink(path);
            downBean.setAbsoluteMd5(this.absoluteMd5);
            downBean.setAbsolutePath(this.absolutePath);
            downBean.setAfterJumpLink(path);
            this.supportsRange = supportsRangeRequests(connection, downBean);
            String urlLine = downBean.getId()
                    + " "
                    + this.absolutePath
                    + " "
                    + "得到的长地址路径："
                    + getPath;
            String info = downBean.getId()
                    + " "
                    + this.absolutePath
                    + " "
                    + "得到的长地址: "
                    + path;
            String line = downBean.getId()
                    + " "
                    + this.absolutePath
                    + " "
                    + "得到的数据大小："
                    + fileSize;
            service.log(urlLine);//直接从 connection 对象获取的下载地址
            service.log(info); //直接获取跳转后的长地址
            service.log(line);//返回的数据大小
            // The service filter checks the resolved path; on rejection a backup URL for this id
            // is also passed through the filter, the error type becomes 1 if the path contains
            // 404.html and 4 otherwise, and the thrown exception ends the attempt with status 2.
            if (service.downUrlFilter(getPath) == false) {
                String backup = backupUrls.get(downBean.getId());
                if (backup != null && backup.equals("") == false) {
                    service.downUrlFilter(backup);
                }
                if (getPath != null && getPath.contains("404.html")) {
                    downBean.setErrorType(1);
                } else {
                    downBean.setErrorType(4);
                }
                // 请求无效数据
                String errorPath = "错误类型：后缀不匹配\n请求地址：" + downBean.getLink();
                errorPath += "\n返回的长地址为：" + path;
                throw new Exception(downBean.getId() + "   " + errorPath);// 抛出异常，以供处理
            }
            // When the resolved host equals the apke host selected by retryCount % count, the
            // listener is told the data comes from the source station.
            if (service.locallApkeHost[retryCount % service.locallApkeHost.length]
                    .equals("http://" + url.getHost())) {
                if (service.ds_listener != null)
                    service.ds_listener.onRequestSourceStation(loaderBean);
            }

            File saveFile = new File(downPath, downBean.getSaveFileName());
            String savePath = downBean.getId() + "   "
                    + "存储文件地址：" + saveFile.getAbsolutePath();
            service.log(savePath);//存储文件地址

            // createNewFile leaves an existing file as it is, so its length shows what is cached;
            // the three branches below handle equal, larger and empty local files.
            saveFile.createNewFile();
            downBean.setSaveFile(saveFile);
            long localSize = saveFile.length();
            // A local file as long as the remote one is checked first: with a server md5, a match
            // returns 6 and a mismatch clears the stored positions and recreates the file; without
            // one, an .apk that parses as a package archive returns 6, and anything else carries
            // on downloading over the existing file.
            if (fileSize == localSize && localSize > 0) {
                String existInfo = downBean.getId() + "   "
                        + "本地已经存在，该文件："
                        + saveFile.getAbsolutePath()
                        + "\n,正在进行md5验证";
                service.log(existInfo);
                if (service.listener != null) {
                    service.listener.onVerifyMd5(downBean);
                }

                // Unlike fetchServerMd5, this lookup runs on this thread, so serverMd5s is filled
                // before verifyMd5 reads it.
                if (fetchMd5FromServer(downBean, path) == true) {//是否获取到md5值
                    if (verifyMd5(downBean, saveFile)) { // md5验证成功
                        status = 6;
                        return status;
                    } else { // md5验证失败，删除数据库和本地文件
                        service.downPositonDB.resetData(downBean.getId(), downBean.getDataType());
                        saveFile.delete();
                        saveFile.createNewFile();
                        downBean.setSaveFile(saveFile);
                        String err = "本地缓存数据文件已经损坏,清楚缓存，重新开始下载";
                        service.log(err);
                        if (service.ds_listener != null) {
                            service.ds_listener.onResetDown(loaderBean);
                        }
                    }
                } else {// 直接做简单的 apk 验证
                    if (downBean.getPostfix().equals(".apk")) {
                        if (isValidApk(saveFile)) {
                            String s = downBean.getId()
                                    + "   "
                                    + "该文件："
                                    + saveFile.getAbsolutePath()
                                    + "\n,无法获取服务端，md5值仅做简单 apk验证";
                            service.log(s);
                            status = 6;
                            return status;
                        }
                    }
                }
            } else if (localSize > fileSize) { // 本地缓存数据文件已经损坏,清楚缓存，重新开始下载
                service.downPositonDB.resetData(downBean.getId(), downBean.getDataType());
                saveFile.delete();
                saveFile.createNewFile();
                downBean.setSaveFile(saveFile);
            } else if (localSize == 0) { // 数据库中有数据，但是存储文件不存在。
                service.downPositonDB.resetData(downBean.getId(), downBean.getDataType());
            }
            // Without a known path and md5 the server md5 is looked up on the pool while the
            // download runs; with them, the md5 is stored under the down id directly.
            if (absoluteMd5 == null || absolutePath == null || absoluteMd5.length() <= 0 || absolutePath.length() <= 0) {
                fetchServerMd5(downBean, path);// 多线程获取 md5 值，提高效率
            } else {
                serverMd5s.put(downBean.getId(), absoluteMd5);// 推网站时的请求，需要不用单独获取 md5
            }

            // Worker sources: a single URL for egg, apke and unknown links, or the path rebuilt on
            // every apk or mpk host with the current host first.
            String[] urls = buildUrlList(path);
            // 读取数据库中之前下载的数据大小
            long[] downSize = service.downPositonDB.getDownloadPositionById(downBean.getId(), downBean.getDataType());
            int threadCount;
            // Without range support one worker takes the whole file; with it the count comes from
            // calcThreadCount and is 1, 3 or 5.
            if (supportsRange) {
                threadCount = calcThreadCount(path, fileSize);
            } else {
                threadCount = 1;
            }
            service.log("本次任务为：" + threadCount + " 线程," + urls.length + " 点下载");
            int block;
            long endPosition = 0;
            // Block size is the file size divided by the worker count, rounded up. Example: 10
            // bytes over 3 workers gives block 4.
            if (fileSize % threadCount == 0) {
                block = fileSize / threadCount;
            } else {
                block = (fileSize / threadCount) + 1;
            }
            downLoadWrokManagers = new DownLoadWrokManager[threadCount];
            for (int i = 0; i < threadCount; i++) {
                // The unadjusted start is kept only for the log line, which reports how much of
                // the range was already written.
                long tem_startPosition = 0L;
                tem_startPosition = i == 0 ? 0 : i * block + 1;
                long startPosition = 0L;
                // Range start is 0 for worker 0 and i * block + 1 for the others, and a saved
                // position at or past that start replaces it so the worker resumes; the last
                // worker always ends at the file size. Example: block 4 and 10 bytes give worker 1
                // the range 5 to 8 and worker 2 the range 9 to 10.
                startPosition = i == 0 ? 0 : i * block + 1;
                if (downSize[i] >= startPosition) {
                    startPosition = downSize[i];// 设置初始位置
                }
                endPosition = (i + 1) *  block;
                if (endPosition > fileSize) {
                    endPosition = fileSize;
                }
                if (i == threadCount - 1) {// 下载最后一块数据的时候，需要补上除不尽的数据
                    endPosition = fileSize;
                }
                String positionInfo = downBean.getId()
                        + "   " + i
                        + " 号，线程"
                        + "下载到的数据大小为 -> " + (startPosition - tem_startPosition) +
                        "  tem_startPosition = " + tem_startPosition
                        + "  startPosition =  " + startPosition
                        + "    endPosition = " + endPosition;
                service.log(positionInfo);
                // Workers are spread round-robin over the URL list, shifted by retryCount so each
                // retry starts workers on other sources. Example: 3 URLs and retryCount 1 give
                // worker 0 urls[1], worker 1 urls[2] and worker 2 urls[0].
                String threadUrl = urls[(i + retryCount) % urls.length];
                FileDownloadThread downLoadTask = new FileDownloadThread(service, downBean,
                        this.supportsRange, i, new URL(threadUrl),
                        saveFile, startPosition, endPosition, startPosition);
                // 启动下载子线程
                downLoadWrokManagers[i] = new DownLoadWrokManager(i, 0, downLoadTask);
                // A range whose start already reaches its end is marked written instead of
                // started, so it counts as done in the completion check.
                if ((endPosition > startPosition)) { // 起始 位置 小于 结束位置 才下载
                    downLoadWrokManagers[i].setOldPosition(startPosition);
                    // 启动线程进行 下载
                    service.threadPoolExecutor.execute(downLoadWrokManagers[i].getDownThread());
                } else {
                    downLoadWrokManagers[i].getDownThread().setFinishedWord(true);
                }
                String alert = downBean.getId() + "   "
                        + i + "号线程，数据源  \n-> "
                        + threadUrl
                        + "\n";
                service.log(alert);
            }

            int downSeconds = 0;// 下载的秒数
            int preSize = 0;
            // fileSize % threadCount seeds each second's byte total before the per-worker counts
            // are added.
            int size = fileSize % threadCount;
            long nowSize = 0;// 当前数据
            boolean result = false;// 最终下载的结果
            long nothingCount = 0;// 连续 没有 消耗 的 秒数

            // The network is checked before the loop and again on each pass; the break uses the
            // previous pass's result, so a lost network ends the loop on the pass after it is seen
            // and leads to status 2.
            boolean netCheck = NetWorkUtil.checkDownloadNetWork(service);
            while (true) {
                if (result == true || loaderBean.isCancelDown()) {
                    break;
                }
                if (!netCheck) {
                    break;
                }
                loaderBean.setRunning(true);
                netCheck = NetWorkUtil.checkDownloadNetWork(service);
                // Total progress: worker 0 contributes its current position, and each later worker
                // its current position minus the previous worker's end position.
                nowSize = size;// 下载的总数据
                downSeconds = downSeconds + 1;
                for (int i = 0; i < downLoadWrokManagers.length; i++) {
                    long subSize = 0L;
                    if (i == 0) {
                        FileDownloadThread downthread = downLoadWrokManagers[i].getDownThread();
                        subSize = downthread.getCurPosition() - 0;
                        nowSize += (downthread.getCurPosition() - 0);
                        downLoadWrokManagers[i].setCurPosition(downthread.getCurPosition());
                    } else {
                        long temStart = 0, temEnd = 0;
                        temEnd = downLoadWrokManagers[i - 1].getDownThread()
                                .getEndPosition();
                        temStart = downLoadWrokManagers[i].getDownThread()
                                .getCurPosition();
                        subSize = temStart - temEnd;
                        nowSize += (temStart - temEnd);
                        downLoadWrokManagers[i].setCurPosition(downLoadWrokManagers[i].getDownThread().getCurPosition());
                    }

                    // A worker that stopped while the loader is active and the network is up, with
                    // its range not marked written, is restarted; its error count grows by one and
                    // above 10 the exception ends the attempt with status 2.
                    if (!loaderBean.isCancelDown()
                            && NetWorkUtil.checkDownloadNetWork(service)
                            && downLoadWrokManagers[i].getDownThread().isFinished()
                            && !downLoadWrokManagers[i].getDownThread().isFinishedWord()) {// 线程已结束但数据未写完，重新开启下载
                        long[] downPositionArr = service.downPositonDB.getDownloadPositionById(
                                downBean.getId(), downBean.getDataType());
                        int id = downLoadWrokManagers[i].getDownThread().getThread_id();
                        downLoadWrokManagers[id].setErrorNumber(
                                downLoadWrokManagers[id].getErrorNumber() + 1);
                        if (downLoadWrokManagers[id].getErrorNumber() > 10) {
                            String exception = downBean.getId() + "   " + id
                                    + " 号线程，错误次数太多了，算了吧，放弃！！等待下轮下载吧!\n" +
                                    "引用的下载地址：" + downLoadWrokManagers[id].getDownThread().getUrl().toString();
                            throw new Exception(exception);
                        }
                        // The restart range is recomputed from block and that worker's saved
                        // position in the same way as the first start; an already covered range is
                        // marked written instead.
                        long startPos = id == 0 ? 0 : id * block + 1;
                        if (downPositionArr[id] >= startPos) {
                            startPos = downPositionArr[id];// 设置初始位置
                        }
                        long endPos = (id + 1) * block;
                        if (endPos > fileSize) {
                            endPos = fileSize;
                        }
                        if (startPos < endPos) {

                            String re = downBean.getId() + "   "
                                    + id
                                    + "号线程，错误次数： "
                                    + downLoadWrokManagers[id].getErrorNumber()
                                    + " 未完成分配的下载任务提前停止，现重新开启，继续下载..\n";
                            service.log(re);

                            String downUrl = downLoadWrokManagers[id].getDownThread().getUrl().toString();
                            // Restart source: the URL after the worker's current one in the list
                            // (index 0 when not found), unless urlHints holds a fastest source
                            // that differs from the worker's current URL. Example: URLs [A, B, C],
                            // worker on B and no hint gives C.
                            String url_ = urls[(indexOfUrl(downUrl, urls) + 1) % urls.length];
                            String highUrl = urlHints.get("url");
                            if (highUrl != null && highUrl.length() > 0) {
                                if (downUrl.equals(highUrl)) {
                                    highUrl = url_;
                                } else {
                                    String source = id + "号线程，使用高速地址...\n";
                                    service.log(source);
                                }
                            } else {
                                highUrl = url_;
                            }
                            String data = downBean.getId() + "   " + id
                                    + "号线程，数据源 \n-> "
                                    + highUrl
                                    + "\n";
                            service.log(data);//数据源
                            FileDownloadThread task = new FileDownloadThread(service, downBean, this.supportsRange,
                                    id, new URL(highUrl), saveFile, startPos, endPos, startPos);
                            downLoadWrokManagers[id].setOldPosition(startPos);
                            downLoadWrokManagers[id].setDownThread(task);
                            downLoadWrokManagers[id].setDownTimes(0);
                            service.threadPoolExecutor.execute(downLoadWrokManagers[id].getDownThread());
                            // Each restart adds half a second to this pass before the next worker
                            // is checked.
                            Thread.sleep(500);
                        } else {
                            downLoadWrokManagers[i].getDownThread().setFinishedWord(true);
                        }
                    }
                }

                // The download is complete only when every worker's range is marked written; the
                // first unwritten one stops the scan with false.
                for (int t = 0; t < downLoadWrokManagers.length; t++) {
                    if (!downLoadWrokManagers[t].getDownThread().isFinishedWord()) {
                        result = false;
                        break;
                    } else {
                        result = true;
                    }
                }

                // 如果判定下载完成，则更新数据库中的状态
                if (result == true) {
                    // Thread state 2 is stored for this down and the bean's state set to 1, which
                    // is what makes the code after the loop return status 1.
                    service.downPositonDB.updateThreadState(2, downBean.getId(), downBean.getDataType());
                    downBean.setDownState(1);
                    break;
                }
                // 计算1秒内下载的字节数，然后做出多线程调整
                int intNowSize = (int) nowSize;
                if (downSeconds == 1) {
                    preSize = intNowSize;
                }
                int gap = intNowSize - preSize;
                if (gap < 0) {
                    gap = 0;// 使得下面做逻辑计算安全
                }
                int speed = this.averageSpeed(downSeconds, gap, speedSamples);
                String speedInfo = downBean.getId()
                        + " 下载速度：  "
                        + ComputationalUtil
                        .getDownloadSpeed(speed);
                service.log(speedInfo);//下载速度
                // adjustThreads runs once per pass after the speed update and may stop workers,
                // which the restart step of a later pass picks up.
                adjustThreads(downLoadWrokManagers, urlHints);
                // Twenty consecutive passes with no new bytes cancel every worker, mark it
                // finished and reset its tick count, and clear the speed samples and the
                // fast-source hint; the ranges stay unwritten, the state the restart step looks
                // for.
                if (gap == 0) {
                    nothingCount++;// 连续没有下载数据+1
                    if (nothingCount >= 20) {
                        for (int i = 0; i < downLoadWrokManagers.length; i++) {
                            Thread.sleep(100);
                            if (downLoadWrokManagers[i] != null) {
                                downLoadWrokManagers[i].getDownThread().setCancle(true);
                                downLoadWrokManagers[i].getDownThread().setFinished(true);
                                downLoadWrokManagers[i].setDownTimes(0);
                            }
                        }
                        nothingCount = 0;
                        speedSamples.clear();
                        urlHints.clear();// 清空高速地址的引用
                        String reLoad = downBean.getId() + ": 等了 20秒了，还是没有数据，暂停之前的下载，重新开启";
                        service.log(reLoad);
                    }
                } else {
                    nothingCount = 0;
                }
                downBean.setProgress(nowSize);
                downBean.setDownloadSpeed(speed);
                if (service.listener != null) {
                    service.listener.onDownProgressChange(downBean, speed, (int) nowSize, fileSize);
                }
                // One pass per second, so downSeconds is the number of passes and the logged
                // duration.
                Thread.sleep(1000);
                preSize = intNowSize;
            }// end while

            String remind = downBean.getId() + ": "
                    + "消耗了：" + downSeconds + "秒";
            service.log(remind);
            // After the loop: state 1 gives status 1 and a final full-progress event; otherwise
            // every worker is cancelled, with status 4 when the loader is cancelled, 2 when the
            // network check failed and 4 in the remaining case.
            if (downBean.getDownState() == 1) {
                status = 1;
                if (service.listener != null) {
                    service.listener.onDownProgressChange(downBean, 0, fileSize, fileSize);
                }
            } else {
                if (loaderBean.isCancelDown()) {
                    status = 4;
                    int count = downLoadWrokManagers.length;
                    for (int t = 0; t < count; t++) {
                        FileDownloadThread task = downLoadWrokManagers[t].getDownThread();
                        task.setCancle(true);
                        task.setFinished(true);
                    }
                } else {
                    if (!netCheck) {
                        status = 2;
                        int count = downLoadWrokManagers.length;
                        for (int t = 0; t < count; t++) {
                            FileDownloadThread task = downLoadWrokManagers[t].getDownThread();
                            task.setCancle(true);
                            task.setFinished(true);
                        }
                    } else {
                        status = 4;
                        int count = downLoadWrokManagers.length;
                        for (int t = 0; t < count; t++) {
                            FileDownloadThread task = downLoadWrokManagers[t].getDownThread();
                            task.setCancle(true);
                            task.setFinished(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in this attempt, such as a failed request, a filter rejection or too
            // many worker errors, gives status 2; managers are absent or partly filled when the
            // failure came before or during worker setup, so null slots are skipped.
            service.handleError(e);
            status = 2;
            // 请求失败时子线程可能尚未创建
            if (downLoadWrokManagers != null) {
                int count = downLoadWrokManagers.length;
                for (int t = 0; t < count; t++) {
                    if (downLoadWrokManagers[t] == null) {
                        continue;
                    }
                    FileDownloadThread task = downLoadWrokManagers[t].getDownThread();
                    task.setCancle(true);
                    task.setFinished(true);
                }
            }
        } finally {
            // The probe connection is closed on every exit, including the early returns for
            // timeout, cancellation and an already verified local file.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

    /**
     * 求平均速度
     *
     * @param time  时间（ 即使几秒钟了）
     * @param speed 速度
     * @param map   速度表
     */
    private synchronized int averageSpeed(int time, int speed, Map<String, Integer> map) {
        // Stores this second's gap under key time % 5, so the map holds at most five samples, then
        // walks down from key size % 5, summing size entries and dividing by their count. Example:
        // at time 3 with 100, 200 and 300 under keys 1, 2 and 3 the average is 200. A key missing
        // after the samples were cleared counts as 0.
        int i = 0;
        int average = 0;
        long remaind = 0;
        try {
            int sum = 0;
            map.put(String.valueOf(time % 5), speed);
            int size = map.size();
            while (size > 0 && i < 10) {
                remaind = size % 5;
                Integer entrySpeed = map.get(String.valueOf(remaind));
                if (entrySpeed == null) {
                    service.log("************  ahahaahahahahahahah  ****i=" + size + "** times = " + time + "**********" + remaind);
                    entrySpeed = 0;
                }
                sum = sum + entrySpeed;
                size--;
                i++;
            }
            i = i == 0 ? 1 : i;
            average = sum / i;
        } catch (Exception e) {
            String error = "出错的key = " + remaind;
            service.log(error);
            service.handleError(e);
        }
        return average;
    }

    /**
     * 地址分类器
     */
    private int classifyUrl(DownBean downBean) {
        // Without a known path and md5: apk, apke or egg hosts give continue, mpk hosts unknown,
        // the default download host normal and anything else mpk. With them: apk, apke or egg
        // hosts give standby, mpk hosts mpk standby, data type "1" standby, any type other than
        // "2" normal on the default download host and mpk elsewhere, and type "2" keeps the
        // initial mpk standby value.
        int status = TYPE_MPK_STANDBY;
        if (absoluteMd5 == null || absolutePath == null || absoluteMd5.length() <= 0 || absolutePath.length() <= 0) {//没有获取到 md5 值
            if (hostMatches(service.locallApkHost, downBean.getLink())
                    || hostMatches(service.locallApkeHost, downBean.getLink())
                    || hostMatches(service.locallEggHost, downBean.getLink())) {
                status = TYPE_CONTINUE;
            } else if (hostMatches(service.locallMpkHost, downBean.getLink())) {
                status = TYPE_UNKNOWN;
            } else if (hostMatches(service.loacallDownHost, downBean.getLink())) {
                status = TYPE_NORMAL;// 获取到的是默认的下载地址
            } else {
                status = TYPE_MPK;
            }
        } else {//获取到的是推网站上的东东
            if (hostMatches(service.locallApkHost, downBean.getLink())
                    || hostMatches(service.locallApkeHost, downBean.getLink())
                    || hostMatches(service.locallEggHost, downBean.getLink())) {
                status = TYPE_STANDBY;
            } else if (hostMatches(service.locallMpkHost, downBean.getLink())) {
                status = TYPE_MPK_STANDBY;
            } else if (downBean.getDataType().equals("1")) {
                status = TYPE_STANDBY;
            } else if (!downBean.getDataType().equals("2")) {
                status = hostMatches(service.loacallDownHost, downBean.getLink()) ? TYPE_NORMAL : TYPE_MPK;
            }
        }
        return status;
    }

    /**
     * 计算下载的线程数
     *
     * @param urlType   下载地址
     * @param fileSize  文件大小
     * @return 线程数
     */
    private int calcThreadCount(String urlType, int fileSize) {
        // Only URLs that urlType reports as egg, apk host or mpk host get several workers; size
        // counts whole MiB, so under 1 MiB stays 1, 1 to 10 MiB gives 3 and more gives 5. Example:
        // 25 000 000 bytes is 23 MiB and gives 5.
        int n = 1;
        switch (urlType(urlType)) {
            case TYPE_STANDBY:
            case TYPE_MPK_STANDBY:
            case TYPE_MPK:
                int size = fileSize / 1024 / 1024;
                if (1 <= size && size <= 10) {
                    n = 3;
                } else if (size > 10) {
                    n = 5;
                }
                break;
        }
        return n;
    }

    /**
     * 获取地址在数组中的位置（没有找到时返回 0）
     *
     * @param target  要查找的地址
     * @param targets 地址数组
     */
    private int indexOfUrl(String target, String[] targets) {
        // Scans the whole array so the last equal entry wins; with no match the result is 0, so
        // the caller moves on to index 1 modulo the length.
        int index = 0;
        for (int i = 0; i < targets.length; i++) {
            if (target.equals(targets[i])) {
                index = i;
            }
        }
        return index;
    }

    /**
     * 获取响应的连接
     *
     * @param downBean 下载资源
     * @param type     请求的状态
     * @return 请求失败时返回 null
     */
    private HttpURLConnection openConnection(DownBean downBean, int type) {
        // Returns the connection only for a 200 response with a positive content length whose
        // resolved path passes the service filter; any other outcome, including an exception while
        // opening or reading the response, disconnects, notifies the listener callback for the
        // request type and returns null. A 404 also sets error type 1.
        HttpURLConnection connection = null;
        try {
            String log = downBean.getId() + "    " + absolutePath + "  请求下载地址：" + downBean.getLink();
            service.log(log);
            connection = NetWorkUtil.getNetWorkConnect(downBean.getLink());
            service.log("666666666666666666666");
            int responseCode = connection.getResponseCode();//responseCode => 200=访问成功；302=跳转成功；404=资源失效
            String dataLog = downBean.getId() + "   " + absolutePath + "   服务器放回状态码：" + responseCode;
            service.log(dataLog);
            if (responseCode != HttpURLConnection.HTTP_OK || connection.getContentLength() <= 0 || (service.downUrlFilter(connection.getURL().getPath()) == false)) {
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    downBean.setErrorType(1);
                }
                // 请求无效数据
                String errorPath = downBean.getId() + ": " + "请求地址：" + downBean.getLink() + "\n";
                errorPath += "返回状态码：" + responseCode + "数据长度：" + connection.getContentLength();
                throw new Exception(errorPath);// 抛出异常，以供处理
            }
        } catch (Exception e) {
            service.handleError(e);
            if (connection != null) {
                connection.disconnect();
            }
            connection = null;
            if (service.ds_listener != null) {
                // TYPE_MPK has no case here; performDownload passes TYPE_CONTINUE for mpk links,
                // so they reach the continue error callback.
                switch (type) {
                    case TYPE_NORMAL:
                        service.ds_listener.onRequestDownError(downBean);
                        break;
                    case TYPE_STANDBY:
                    case TYPE_MPK_STANDBY:
                        service.ds_listener.onRequestStandbyDownError(downBean);
                        break;
                    case TYPE_CONTINUE:
                    case TYPE_UNKNOWN:
                        service.ds_listener.onRequestContinueDownError(downBean);
                        break;
                }
            }
        }
        return connection;
    }

    /**
     * 执行下载，并根据下载结果通知或重新下载
     */
    private void retryDownload() {
        // Runs one attempt and dispatches on its status; failures call this method again
        // recursively, so each retry adds a stack frame. Status 7 is only logged, 1 needs an md5
        // check, 6 was already verified, 4 reports a cancel, and every other value is a failure.
        String downThread = loaderBean.getId() + " 号下载空间，下载开始下载，重复次数为：" + downRetryCount;
        service.log(downThread);
        int status = performDownload(this.downRetryCount);
        DownBean downbean = loaderBean.getDownBean();
        switch (status) {
            case 7:
                downThread = loaderBean.getId()
                        + " 号下载空间，下载元素："
                        + (downbean != null ? downbean.getId() : null)
                        + " 下载请求down超时";
                service.log(downThread);
                break;
            case 1:
                downThread = loaderBean.getId()
                        + " 号下载空间，下载元素："
                        + downbean.getId()
                        + " 完成,正在进行md5验证...";
                service.log(downThread);
                if (service.listener != null) {
                    service.listener.onVerifyMd5(downbean);
                }
                if (service.ds_listener != null) {
                    service.ds_listener.onDownFinish(loaderBean);
                }
                // A verified file clears the stored positions and releases the loader slot; a
                // mismatch also clears the positions but marks the loader cancelled and reports
                // error type 2.
                if (verifyMd5(downbean, downbean.getSaveFile()) == true) {
                    downThread = loaderBean.getId()
                            + " 号下载空间，下载元素："
                            + downbean.getId()
                            + " 完成，验证成功";
                    service.log(downThread);
                    service.downPositonDB.resetData(downbean.getId(), downbean.getDataType());
                    loaderBean.setRunning(false);
                    if (service.listener != null) {
                        service.listener.onDownFinish(downbean);
                    }
                    if (service.ds_listener != null) {
                        service.ds_listener.onDownFinishVerifySuccess(loaderBean);
                    }
                    loaderBean.setDownBean(null);
                    loaderBean.setRequestDownNum(0);

                } else {
                    service.downPositonDB.resetData(downbean.getId(), downbean.getDataType());
                    downThread = loaderBean.getId()
                            + " 号下载空间，下载元素："
                            + downbean.getId()
                            + " 完成，md5验证失败";
                    service.log(downThread);
                    loaderBean.setDownBean(null);
                    loaderBean.setRequestDownNum(0);
                    loaderBean.setRunning(false);
                    loaderBean.setCancelDown(true);
                    if (service.listener != null) {
                        downbean.setErrorType(2);
                        service.listener.onDownError(downbean, downbean.getErrorType());// 任务失败
                    }
                }
                break;
            default:// 下载失败
                // Failures with no usable network wait 3 seconds and retry until networkRetryCount
                // reaches 10; failures with the network up retry until downRetryCount reaches 5.
                // When a limit is hit the loader is released, marked cancelled and the bean's
                // current error type is reported.
                if (NetWorkUtil.checkDownloadNetWork(service) == false) {
                    networkRetryCount = networkRetryCount + 1;
                    try {
                        Thread.sleep(3000);// 3秒钟后重新再开启
                    } catch (InterruptedException e) {
                    }
                    if (networkRetryCount < 10) {
                        retryDownload();
                    } else {
                        loaderBean.setDownBean(null);
                        loaderBean.setRequestDownNum(0);
                        loaderBean.setRunning(false);
                        loaderBean.setCancelDown(true);
                        if (service.listener != null) {
                            service.listener.onDownError(downbean, downbean.getErrorType());// 任务失败
                        }
                    }
                } else {
                    downRetryCount = downRetryCount + 1;
                    String index = "下载错误类为："
                            + loaderBean.getDownBean().getErrorType()
                            + " 重复下载次数为: " + downRetryCount + "  资源id： "
                            + loaderBean.getDownBean().getId();
                    service.log(index);
                    if (downRetryCount < 5) {
                        retryDownload();
                    } else {
                        loaderBean.setDownBean(null);
                        loaderBean.setRequestDownNum(0);
                        loaderBean.setRunning(false);
                        loaderBean.setCancelDown(true);
                        if (service.listener != null) {
                            service.listener.onDownError(downbean, downbean.getErrorType());// 任务失败
                        }
                        service.log(index);
                    }
                }
                break;
            case 4:// 任务取消 --> CANCLE
                loaderBean.setRunning(false);
                if (service.listener != null) {
                    service.listener.onDownCancel(loaderBean, 7);
                }
                if (service.ds_listener != null) {
                    service.ds_listener.onDownCancle(loaderBean);
                }
                loaderBean.setDownBean(null);
                loaderBean.setRequestDownNum(0);
                break;
            case 6:// 任务完成，省去 md5 验证过程
                // Status 6 was already verified in performDownload, so only the stored positions
                // are cleared and both finish callbacks are sent.
                service.downPositonDB.resetData(downbean.getId(), downbean.getDataType());
                downThread = loaderBean.getId()
                        + " 号下载空间，下载元素："
                        + downbean.getId()
                        + " 完成，验证成功";
                service.log(downThread);
                loaderBean.setRunning(false);
                if (service.listener != null) {
                    service.listener.onDownFinish(downbean);
                }
                if (service.ds_listener != null) {
                    service.ds_listener.onDownFinish(loaderBean);
                    service.ds_listener.onDownFinishVerifySuccess(loaderBean);
                }
                loaderBean.setDownBean(null);
                loaderBean.setRequestDownNum(0);
                break;
        }
    }

    /**
     * 触发获取服务端的md5值
     */
    private void fetchServerMd5(DownBean bean, String url) {
        // Starts a DownVerifyRunnable on the service pool only when no non-empty md5 is stored for
        // the id, so the download goes on while the lookup runs.
        String serverMd5 = serverMd5s.get(bean.getId());
        String md5 = bean.getId() + ":  获取服务端md5";
        service.log(md5);
        if (serverMd5 == null || serverMd5.equals("")) {
            DownVerifyRunnable verify = new DownVerifyRunnable(this, bean, url);
            service.threadPoolExecutor.execute(verify);
        } else {
            service.log("md5 已经有了,别在找小明了");
        }
    }

    /**
     * 开启一个超时的任务
     */
    private void scheduleTimeout(DownLoaderBean data) {
        // A new Timer per call runs one DownRetryTask after timeoutMillis; the task receives this
        // download task, the loader and the timer itself.
        Timer timer = new Timer();
        DownRetryTask task = new DownRetryTask(this, data, timer);
        timer.schedule(task, this.timeoutMillis);
    }

    /**
     * 多线程动态调整
     *
     * @param workManagers 运行中的下载任务数组
     * @param urlMap       用于存放当前最快线程的数据源
     */
    private void adjustThreads(DownLoadWrokManager[] workManagers, Map<String, String> urlMap) {
        long tempDownSize = 0L;
        long oldPositionTemp = 0L;
        long curPositionTemp = 0L;
        for (int i = 0; i < workManagers.length; i++) {
            // The tick count is read before the increment, so the check below fires on passes
            // where the count was already 10, 20 and so on; workers whose range is written stop
            // counting.
            int downTimes = workManagers[i].getDownTimes();
            boolean isFinished = workManagers[i].getDownThread().isFinishedWord();
            if (!isFinished) {
                workManagers[i].setDownTimes(workManagers[i].getDownTimes() + 1);
            }
            if (downTimes != 0) {
                // Every tenth tick the bytes since the last check point (current minus old
                // position) are measured; below minSpeedBytes (2048) the worker is stopped, its
                // tick count reset and the fastest worker's URL stored as the hint.
                if (downTimes % 10 == 0) {
                    oldPositionTemp = workManagers[i].getOldPosition();
                    curPositionTemp = workManagers[i].getCurPosition();
                    tempDownSize = curPositionTemp - oldPositionTemp;
                    String notice = i + " 号，下载时间已到 检测的时间  tempDownSize = "
                            + tempDownSize;
                    service.log(notice);
                    if (tempDownSize < minSpeedBytes) {
                        String demand = i
                                + " 号，下载速度不及格,未达到最小数据要求，暂停 → 来自每10秒的速度检测";
                        service.log(demand);
                        workManagers[i].getDownThread().setFinished(true);
                        workManagers[i].getDownThread().setCancle(true);
                        workManagers[i].setDownTimes(0);
                        long[] maxIndexAndTempData = findFastest(workManagers);
                        String currentPath = workManagers[(int) maxIndexAndTempData[1]].getDownThread().getUrl().toString();
                        String maxSpeed = (int) maxIndexAndTempData[1]
                                + " 号下载最快，下载数据为："
                                + maxIndexAndTempData[0]
                                + "  数据源："
                                + currentPath;
                        service.log(maxSpeed);
                        urlMap.put("url", currentPath);// 取最后一个高速地址
                    } else {
                        // A worker fast enough in absolute terms still updates the hint; when it
                        // is itself the fastest, only its check point moves forward.
                        long[] fastest = findFastest(workManagers);
                        String currentPath = workManagers[(int) fastest[1]].getDownThread().getUrl().toString();
                        String maxSpeed = (int) fastest[1]
                                + " 号下载最快，下载数据为："
                                + fastest[0]
                                + "  数据源："
                                + currentPath;
                        service.log(maxSpeed);
                        urlMap.put("url", currentPath);// 取最后一个高速地址
                        if (i == (int) fastest[1]) {
                            workManagers[i].setOldPosition(curPositionTemp);
                        } else {
                            String threadDownLoadingUrl = workManagers[i].getDownThread().getUrl().toString();
                            // avg is this worker's bytes per tick over the window, compared with
                            // 60% of the fastest worker's per-tick rate. Example: fastest 10 000
                            // gives 6 000, so a worker averaging 3 000 on a different URL is
                            // stopped, since 6 000 also exceeds minSpeedBytes.
                            int avg = (int) (tempDownSize / downTimes);
                            int size = (int) ((fastest[0]) * 0.6);
                            service.log("size * 0.6 = " + size
                                    + "     " + avg); // 最快线程速度的 60% 与本线程平均速度
                            if (size > avg && size > minSpeedBytes && !currentPath.equals(threadDownLoadingUrl)) {
                                String pauseNotice = i
                                        + " 号，下载速度不及格,平均速度小于最快线程的60%，暂停 → 来自每10秒的速度检测";
                                service.log(pauseNotice);
                                workManagers[i].getDownThread().setFinished(true);
                                workManagers[i].getDownThread().setCancle(true);
                                // Lowering the error count by one offsets the increment the
                                // restart step adds, so speed-based stops do not count toward the
                                // limit of 10.
                                workManagers[i].setErrorNumber(workManagers[i].getErrorNumber() - 1);
                                workManagers[i].setDownTimes(0);
                            } else if (currentPath.equals(threadDownLoadingUrl)) {//已经是最快的地址，就不再调整了
                                String noNeed = i
                                        + " 号，下载速度不及格,平均速度小于最快线程的60%，但是已经使用了最快的地址，无需暂停 → 来自每10秒的速度检测";
                                service.log(noNeed);
                                workManagers[i].setOldPosition(curPositionTemp);
                            } else if (minSpeedBytes > size) {
                                String convenience = i
                                        + " 号，下载速度不及格,平均速度小于最快线程的60%，但是大家下载其实都很慢，算了吧，继续下载";
                                service.log(convenience);
                                workManagers[i].setOldPosition(curPositionTemp);
                            } else {
                                workManagers[i].setOldPosition(curPositionTemp);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 对比 md5 值验证下载的文件
     *
     * @return 验证通过，返回 true
     */
    private boolean verifyMd5(DownBean downBean, File saveFile) {
        // Compares the file's md5 with the stored server md5, ignoring case; both values are
        // stored on the bean either way. Without a server md5 an .apk passes only if it parses as
        // a package archive and an .mpk passes as is; any other postfix, or a differing md5,
        // fails.
        boolean verified = false;
        String serverMd5 = serverMd5s.get(downBean.getId());
        String md5fromFile = MD5Util.GetFileMD5(saveFile.getAbsolutePath());
        downBean.setLocalMd5(md5fromFile);
        downBean.setServerMd5(serverMd5);
        String detail = downBean.getId() + ": " + "serverMd5 = " + serverMd5 + "\n" + "fileMd5 = " + md5fromFile +
                "\n 旧版服务器传过来是 大小的就错了";
        service.log(detail);
        if (serverMd5 == null
                || md5fromFile == null
                || !md5fromFile.toLowerCase().equals(serverMd5.toLowerCase())) {// 验证md5
            String md5 = "该文件：" + saveFile.getAbsolutePath() + "\n,无法获取服务端，md5值仅做简单 apk验证";
            service.log(md5);
            if (serverMd5 == null) {// 无法获取服务端的md5
                if (serverMd5 == null && downBean.getPostfix().equals(".apk")) {
                    if (isValidApk(saveFile)) { // 下载目录下的apk文件，进行一次内容有效性验证
                        verified = true;
                    }
                }
                if (serverMd5 == null && downBean.getPostfix().equals(".mpk")) {
                    verified = true;
                }
            } else {
                verified = false;
            }
        } else {
            verified = true;
        }
        return verified;
    }

    /**
     * 请求超时标记：传入非空值时更新，返回当前值（为 true 时按请求超时处理）
     */
    synchronized boolean getRequestSucceeded(Boolean b) {
        // Passing null only reads the flag; passing a value sets it first. Synchronized so calls
        // from different threads see the latest value.
        if (b != null) {
            lastResult = b;
        }
        return lastResult;
    }

    /**
     * 对apk进行简单的内容有效性验证
     *
     * @param apkFile
     * @return boolean true：是有效的apk文件
     */
    private boolean isValidApk(File apkFile) {
        // An archive counts as valid when PackageManager.getPackageArchiveInfo returns package
        // info for it; an exception is logged and gives false.
        boolean valid = false;
        try {
            String path = apkFile.getAbsolutePath();
            PackageManager pManager = service.getPackageManager();
            PackageInfo info = pManager.getPackageArchiveInfo(path,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                valid = true;
            }
        } catch (Exception e) {
            service.handleError(e);
        }
        return valid;
    }

    /**
     * 根据响应头判断是否支持断点续传
     *
     * @return 支持断点续传，返回true
     */
    private boolean supportsRangeRequests(URLConnection connection, DownBean data) {
        // Any header whose value list, as text, contains "bytes" turns on range downloads, as with
        // Accept-Ranges: bytes or a Content-Range header; headers before the match are logged.
        // Example: [bytes] matches, [none] does not.
        boolean supportsRange = false;

        Map<String, List<String>> fields = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> head : fields.entrySet()) {
            String key = head.getKey();
            List<String> value = head.getValue();
            String log = data.getId() + ": " + key + " = " + value;
            service.log(log);
            if (value != null && value.toString().contains("bytes")) {
                String continueDown = data.getId() + ": " + data.getLink() + "  支持分断数据包下载";
                service.log(continueDown);
                supportsRange = true;
                break;
            }
        }
        return supportsRange;
    }

    /**
     * 返回最大值及其坐标
     *
     * @return [最大值, 坐标]
     */
    private long[] maxIndex(long[] arr) {
        // Starts from value 0 at index 0 and replaces only on a strictly larger value, so ties
        // keep the earlier index and an array with no positive value yields [0, 0].
        long[] index = new long[2];
        for (int i = 0; i < arr.length; i++) {
            if (index[0] < arr[i]) {
                index[0] = arr[i];
                index[1] = i;
            }
        }
        return index;
    }

    /**
     * 寻找最快的下载速度
     *
     * @return 最快的线程速度及其坐标
     */
    private long[] findFastest(DownLoadWrokManager[] downLoadWrokManagers) {
        // Rate per worker is its current position minus its write position, divided by its tick
        // count; workers with zero ticks count as 0. Example: 50 000 bytes over 10 ticks gives 5
        // 000.
        long[] download = new long[downLoadWrokManagers.length];
        for (int i = 0; i < downLoadWrokManagers.length; i++) {
            int downTimes = downLoadWrokManagers[i].getDownTimes();
            long curPostion = downLoadWrokManagers[i].getDownThread().getCurPosition();
            long writePosition = downLoadWrokManagers[i].getDownThread().getWritePosition();
            long speed = curPostion - writePosition;
            if (downTimes != 0) {
                download[i] = speed / downTimes;
            }
        }
        return maxIndex(download);
    }

    /**
     * 根据当前的下载地址构建多点下载使用的地址列表
     *
     * @param url 当前的下载地址
     * @return 多个URL
     */
    private String[] buildUrlList(String url) {
        // Only apk-host and mpk-host URLs are spread across hosts; egg, apke and unknown URLs stay
        // a single source.
        int type = urlType(url);
        String[] urls = null;
        switch (type) {
            case TYPE_STANDBY:
                urls = new String[]{url};// 不轮询
                break;
            case TYPE_CONTINUE:
                urls = new String[]{url};//不轮询
                break;
            case TYPE_MPK_STANDBY:// 将地址轮询
                urls = rotateUrls(service.locallApkHost, url);
                break;
            case TYPE_MPK:
                urls = rotateUrls(service.locallMpkHost, url);
                break;
            default:
                urls = new String[]{url};//以不确定的方式下载
                break;
        }
        return urls;
    }

    /**
     * 用数组中的域名拼接地址的路径，和 url 一样的放到最前面
     *
     * @param array 原数组
     * @param url   某个数据
     */
    private String[] rotateUrls(String[] array, String url) {
        String[] rote = new String[array.length];
        String suffix = url.substring(url.indexOf("/", 10), url.length());
        int position = 0;
        for (int i = 0; i < rote.length; i++) {
            rote[i] = array[i].toString().trim() + suffix;// 去掉出现变异的匹配不上的情况
            if (rote[i].equals(url)) {
                position = i;
            }
        }
        if (position != 0) {
            String buff = rote[position];
            rote[position] = rote[0];
            rote[0] = buff;
        }
        return rote;
    }

    /**
     * 识别链接的类型：
     * 1 --> 金蛋
     * 2 --> apke
     * 3 --> 正常 apk
     * 5 --> 正常 mpk
     * 4 --> 未知
     *
     * @param url 用于识别的链接
     */
    private int urlType(String url) {
        int type = 0;
        if (url.indexOf("apkegg") == 7) {
            String log = "下载地址类型为 （金蛋）： " + url;
            service.log(log);
            type = TYPE_STANDBY;
        } else if (url.indexOf("apke") == 7) {
            String log = "下载地址类型为 （apke）： " + url;
            service.log(log);
            type = TYPE_CONTINUE;
        } else if (hostMatches(service.locallApkHost, url)) {
            String log = "下载地址类型为 （正常 apk ）： " + url;
            service.log(log);
            type = TYPE_MPK_STANDBY;
        } else if (hostMatches(service.locallMpkHost, url)) {
            String log = "下载地址类型为 （正常 Mpk ）： " + url;
            service.log(log);
            type = TYPE_MPK;
        } else {
            String log = "下载地址类型为 （未知）： " + url;
            service.log(log);
            type = TYPE_UNKNOWN;
        }
        return type;
    }


    /**
     * 请求获取服务器端MD5，出现异常时最多尝试 5 次
     */
    boolean fetchMd5FromServer(final DownBean bean, final String path) {
        // Posts the id, appid and resolved URL and reads a JSON reply: status 1 stores data.md5
        // and returns true, any other status stores null and returns false. Only an exception,
        // from the request or the JSON parsing, leads to another try, with five tries in all
        // before returning false.
        boolean found = true;
        for (int i = 0; i < 5; i++) {
            try {
                String url = "https://md5.example/md5.php";
                String[] keys = {"id", "appid", "url"};
                String[] values = {bean.getId(), bean.getAppid(), path};
                String result = HTTPTools.getInstance().sendPostRegData(url, keys, values);
                String info = bean.getId() + ": "
                        + "appid → " + bean.getAppid() + "   获取服务端md5,结果："
                        + result;
                service.log(info);
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 1) {
                    JSONObject data = json.getJSONObject("data");
                    String md5 = data.getString("md5");
                    serverMd5s.put(bean.getId(), md5);// 存入md5
                } else {
                    serverMd5s.put(bean.getId(), null);// 服务端没有返回 md5
                    found = false;
                }
                return found;
            } catch (Exception e) {
                service.handleError(e);
            }
        }
        return false;
    }

    /**
     * 判断当前的域名是否和 hosts 中的其中一个是匹配的
     *
     * @param hosts 域名数组
     * @param path  需要匹配的网址
     * @return 寻找到了域名，返回true
     */
    private boolean hostMatches(String[] hosts, String path) {
        boolean matches = false;
        try {
            String host = "http://" + new URL(path).getHost();
            for (String item : hosts) {
                String mesg = "host = " + host + "  address = " + item;
                service.log(mesg);
                if (item.equals(host)) {
                    matches = true;
                    break;
                }
            }
        } catch (Exception e) {
            service.handleError(e);
        }
        return matches;
    }

    /**
     * Before downloading, a down not yet in the position database triggers onAppDownFirst and a
     * non-zero golden eggs state triggers egg verification; a cancelled loader is released without
     * any request. After retryDownload the running flag is cleared, and a null DownBean makes the
     * eggs check throw, which is only logged.
     */
    @Override
    public void run() {
        try {
            DownBean downBean = loaderBean.getDownBean();
            if (service.ds_listener != null && downBean != null) {
                boolean exist = service.downPositonDB.isExist(downBean.getId(), downBean.getDataType());
                if (!exist) {//第一次下载，没有在下载数据库
                    service.ds_listener.onAppDownFirst(loaderBean);
                }
            }
            if (downBean.getGoldenEggsState() != 0) {//验证金蛋
                if (service.listener != null) {
                    service.listener.onDownVerificationEggs(loaderBean);
                }
            }
            if (loaderBean.isCancelDown()) {
                if (service.listener != null) {
                    service.listener.onDownCancel(loaderBean, 7);
                }
                loaderBean.setRunning(false);
                loaderBean.setDownBean(null);
                loaderBean.setRequestDownNum(0);
            } else {
                retryDownload();
                loaderBean.setRunning(false);
            }
        } catch (Exception e) {
            service.handleError(e);
        }
    }

}
