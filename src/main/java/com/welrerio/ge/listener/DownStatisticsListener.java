package com.welrerio.ge.listener;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

/**
 * 下载统计监听：下载过程中各请求阶段的回调
 */
public interface DownStatisticsListener {

    /** 第一次下载（数据库中没有记录） */
    void onAppDownFirst(DownLoaderBean bean);

    void onIntoDownloadMethod(DownLoaderBean bean);

    /**
     * The primary, standby and continue requests each have a Start, Success and Error callback.
     * The Error ones receive a DownBean instead of a DownLoaderBean.
     */
    void onRequestDownStart(DownLoaderBean bean);

    void onRequestDownSuccess(DownLoaderBean bean);

    void onRequestDownError(DownBean bean);

    void onRequestDownTimeOut(DownLoaderBean bean);

    void onRequestStandbyDownStart(DownLoaderBean bean);

    void onRequestStandbyDownSuccess(DownLoaderBean bean);

    void onRequestStandbyDownError(DownBean bean);

    void onRequestContinueDownStart(DownLoaderBean bean);

    void onRequestContinueDownSuccess(DownLoaderBean bean);

    void onRequestContinueDownError(DownBean bean);

    /** 下载地址为源站 */
    void onRequestSourceStation(DownLoaderBean bean);

    /** 本地缓存损坏，重新下载 */
    void onResetDown(DownLoaderBean bean);

    void onDownFinish(DownLoaderBean bean);

    void onDownFinishVerifySuccess(DownLoaderBean bean);

    /**
     * This is spelled onDownCancle, unlike onDownCancel in DownLoadListener. Implementers must
     * match this exact name.
     */
    void onDownCancle(DownLoaderBean bean);
}
