package com.welrerio.ge.service;

import com.welrerio.ge.bean.DownBean;

/**
 * 下载的验证任务
 */
class DownVerifyRunnable implements Runnable {
    final DownloadTask task;
    private final DownBean bean;

    private final String url;

    DownVerifyRunnable(DownloadTask task, DownBean bean, String url) {
        this.task = task;
        this.bean = bean;
        this.url = url;
    }

    /**
     * Fetches the server's md5 for the download url on whichever thread executes this runnable.
     */
    @Override
    public void run() {
        task.fetchMd5FromServer(bean, url);
    }
}
