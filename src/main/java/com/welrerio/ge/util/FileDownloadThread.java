package com.welrerio.ge.util;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一段数据（writePosition 到 endPosition，含两端）写入保存文件，
 * 并把下一个要写的位置记入数据库，供断点续传
 */
public class FileDownloadThread implements Runnable {
    /** 位置记入数据库的间隔 */
    private static final long SAVE_INTERVAL = 1000;

    private final DownService service;
    private final DownBean downBean;
    /** 服务器是否支持断点续传 */
    private final boolean supportsRange;
    private final int thread_id;
    private final URL url;
    private final File saveFile;
    private final long endPosition;
    /** 本线程开始写的位置 */
    private final long writePosition;
    /** 下一个要写的位置 */
    private volatile long curPosition;
    /** 线程已结束 */
    private volatile boolean finished = false;
    /** 分配的数据已写完 */
    private volatile boolean finishedWord = false;
    private volatile boolean cancle = false;

    public FileDownloadThread(DownService service, DownBean downBean, boolean supportsRange,
                              int threadId, URL url, File saveFile, long startPosition,
                              long endPosition, long writePosition) {
        this.service = service;
        this.downBean = downBean;
        this.supportsRange = supportsRange;
        this.thread_id = threadId;
        this.url = url;
        this.saveFile = saveFile;
        this.endPosition = endPosition;
        this.writePosition = writePosition;
        this.curPosition = writePosition;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        RandomAccessFile file = null;
        boolean done = false;
        try {
            // Without range support the server sends the whole file, so writing must start at
            // offset 0 whatever position was saved.
            if (!supportsRange) {
                curPosition = 0;// 不支持断点续传，从头写
            }
            conn = NetWorkUtil.getNetWorkConnect(url.toString());
            if (supportsRange) {
                // Both ends of a Range are inclusive: bytes=100-199 asks for 100 bytes.
                conn.setRequestProperty("Range", "bytes=" + curPosition + "-" + endPosition);
            }
            InputStream in = conn.getInputStream();
            file = new RandomAccessFile(saveFile, "rw");
            file.seek(curPosition);
            byte[] buffer = new byte[8192];
            long saveTime = System.currentTimeMillis();
            int len;
            // Cancel is checked only between reads, so a blocked read delays it until the read
            // returns or times out.
            while (!cancle && curPosition <= endPosition && (len = in.read(buffer)) != -1) {
                // This trims the last chunk so nothing past endPosition is written. For example,
                // with curPosition 990, endPosition 999 and 8192 bytes read, only 10 are written.
                len = (int) Math.min(len, endPosition + 1 - curPosition);
                file.write(buffer, 0, len);
                curPosition += len;
                // The stored position can lag the file by up to one interval's worth of bytes.
                if (System.currentTimeMillis() - saveTime >= SAVE_INTERVAL) {
                    savePosition();
                    saveTime = System.currentTimeMillis();
                }
            }
            in.close();
            // Either test marks the range as written. A cancel, or a stream that ends short of
            // both, leaves done false.
            done = curPosition > endPosition || curPosition >= downBean.getSize();
        } catch (Exception e) {
            // After an error, done stays false, so this range is never marked as written.
            service.handleError(e);
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
                // This runs on every exit, including errors and cancel, so the stored position is
                // the next byte after the last one written.
                savePosition();
            } catch (Exception e) {
                service.handleError(e);
            }
            if (conn != null) {
                conn.disconnect();
            }
            // 位置记下后才算写完，之后 DownloadTask 才会清除记录
            if (done) {
                finishedWord = true;
            }
            // finished is written last. Because both flags are volatile, a poller that sees
            // finished also sees finishedWord.
            finished = true;
        }
    }

    /**
     * Stores the next byte to write, keyed by download id, data type and thread id.
     */
    private void savePosition() {
        service.downPositonDB.updatePosition(downBean.getId(), downBean.getDataType(),
                thread_id, curPosition);
    }

    public int getThread_id() {
        return thread_id;
    }

    public URL getUrl() {
        return url;
    }

    public long getCurPosition() {
        return curPosition;
    }

    public long getWritePosition() {
        return writePosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinishedWord() {
        return finishedWord;
    }

    public void setFinishedWord(boolean finishedWord) {
        this.finishedWord = finishedWord;
    }

    /**
     * Cancel takes effect at the next loop check, after the current read returns.
     */
    public void setCancle(boolean cancle) {
        this.cancle = cancle;
    }
}
