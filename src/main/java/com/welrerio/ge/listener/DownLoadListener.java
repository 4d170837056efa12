package com.welrerio.ge.listener;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

import java.util.Queue;

/**
 * 下载监听，回调来自下载线程
 */
public interface DownLoadListener {

    /**
     * 下载取消
     * @param index 6 取消单个下载，7 取消全部或下载中被取消
     */
    void onDownCancel(DownLoaderBean bean, int index);

    /**
     * 下载失败
     * @param errorType 错误类型，见 DownBean.getErrorType
     */
    void onDownError(DownBean bean, int errorType);

    /**
     * Like every callback here, this runs on the download thread, so any UI update must be posted
     * to the main thread.
     */
    void onDownFinish(DownBean bean);

    /**
     * The sizes are int, so they cap at Integer.MAX_VALUE bytes, while FileDownloadThread tracks
     * positions as long.
     */
    void onDownProgressChange(DownBean bean, int speed, int downloadedSize, int totalSize);

    void onDownStart(Queue queue, DownLoaderBean bean);

    /** 验证金蛋 */
    void onDownVerificationEggs(DownLoaderBean bean);

    void onVerifyMd5(DownBean bean);

    /**
     * 下载元素被加入不同状态的下载队列
     * @param state 1 成功加入下载队列，2 被分配到 index 下载空间
     */
    void onDownQueueChange(Queue queue, int index, DownBean bean, int state);

    /**
     * 加入下载队列被拒绝
     * @param state 1 正在下载，2 已存在下载队列中，5 加入失败
     */
    void onDownRefused(Queue queue, DownBean bean, int state);
}
