package com.welrerio.ge.bean;

import java.io.File;

/**
 * 下载元素
 */
public class DownBean {
    private String id = null;
    private String title = null;
    /** 下载地址 */
    private String link = null;
    /** 跳转后的地址 */
    private String afterJumpLink = null;
    /** 数据类型 */
    private String dataType = null;
    private String appid = null;
    private String packageName = null;
    /** 后缀，如 .apk */
    private String postfix = null;
    /** 保存目录 */
    private String savePath = null;
    private String saveFileName = null;
    private File saveFile = null;
    private Object tag = null;
    private String absolutePath = null;
    private String absoluteMd5 = null;
    private String localMd5 = null;
    private String serverMd5 = null;
    /** 1 下载完成 */
    private int downState = 0;
    /** 错误类型：1 资源失效(404)，2 md5验证失败，4 后缀不匹配 */
    private int errorType = 0;
    private int goldenEggsState = 0;
    private boolean egg = false;
    /** 文件大小 */
    private int size = 0;
    /** 已下载大小 */
    private long progress = 0;
    private int downloadSpeed = 0;

    /**
     * 相同的 id 即为同一个下载
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownBean)) {
            return false;
        }
        String otherId = ((DownBean) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAfterJumpLink(String afterJumpLink) {
        this.afterJumpLink = afterJumpLink;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getAppid() {
        return appid;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getSaveFileName() {
        return saveFileName;
    }

    public void setSaveFileName(String saveFileName) {
        this.saveFileName = saveFileName;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getAbsoluteMd5() {
        return absoluteMd5;
    }

    public void setAbsoluteMd5(String absoluteMd5) {
        this.absoluteMd5 = absoluteMd5;
    }

    public void setLocalMd5(String localMd5) {
        this.localMd5 = localMd5;
    }

    public void setServerMd5(String serverMd5) {
        this.serverMd5 = serverMd5;
    }

    public int getDownState() {
        return downState;
    }

    public void setDownState(int downState) {
        this.downState = downState;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public int getGoldenEggsState() {
        return goldenEggsState;
    }

    public boolean isEgg() {
        return egg;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setDownloadSpeed(int downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }
}
