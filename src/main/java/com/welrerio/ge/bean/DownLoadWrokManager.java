package com.welrerio.ge.bean;

import com.welrerio.ge.util.FileDownloadThread;

/**
 * 一个下载子线程的管理信息：检测次数、位置、错误次数
 */
public class DownLoadWrokManager {
    private final int index;
    /** 检测的次数（秒） */
    private int downTimes;
    private FileDownloadThread downThread;
    /** 上次速度检测时的位置 */
    private long oldPosition = 0;
    private long curPosition = 0;
    private int errorNumber = 0;

    public DownLoadWrokManager(int index, int downTimes, FileDownloadThread thread) {
        this.index = index;
        this.downTimes = downTimes;
        this.downThread = thread;
    }

    public int getDownTimes() {
        return downTimes;
    }

    public void setDownTimes(int downTimes) {
        this.downTimes = downTimes;
    }

    public FileDownloadThread getDownThread() {
        return downThread;
    }

    public void setDownThread(FileDownloadThread downThread) {
        this.downThread = downThread;
    }

    public long getOldPosition() {
        return oldPosition;
    }

    public void setOldPosition(long oldPosition) {
        this.oldPosition = oldPosition;
    }

    public long getCurPosition() {
        return curPosition;
    }

    public void setCurPosition(long curPosition) {
        this.curPosition = curPosition;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }
}
