package com.welrerio.ge.bean;

/**
 * 下载空间（下载器），同一时间持有一个下载元素
 */
public class DownLoaderBean {
    /** 下载空间序号，-1 表示未占用下载空间 */
    private final int id;
    private volatile DownBean downBean = null;
    private volatile boolean running = false;
    private volatile boolean cancelDown = false;
    /** 请求下载的次数 */
    private volatile int requestDownNum = 0;

    public DownLoaderBean(int index) {
        this.id = index;
    }

    public int getId() {
        return id;
    }

    public DownBean getDownBean() {
        return downBean;
    }

    public void setDownBean(DownBean downBean) {
        this.downBean = downBean;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isCancelDown() {
        return cancelDown;
    }

    public void setCancelDown(boolean cancelDown) {
        this.cancelDown = cancelDown;
    }

    public int getRequestDownNum() {
        return requestDownNum;
    }

    public void setRequestDownNum(int requestDownNum) {
        this.requestDownNum = requestDownNum;
    }
}
