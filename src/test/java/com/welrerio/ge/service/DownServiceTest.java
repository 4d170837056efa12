package com.welrerio.ge.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.listener.DownLoadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** DownService against a local http server that serves DATA with Range support. */
@RunWith(RobolectricTestRunner.class)
public class DownServiceTest {
    static final byte[] DATA = new byte[300 * 1024];
    static {
        new Random(7).nextBytes(DATA);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    volatile boolean slow;
    HttpServer server;
    ServiceController<DownService> controller;
    DownService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    serve(ex);
                } catch (Exception e) {
                    // client went away
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        // 与 DownloadNotifier 一样：启动并绑定服务，从 binder 取得服务
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DownService.class);
        controller = Robolectric.buildService(DownService.class, it).create().startCommand(0, 1);
        service = ((DownService.DownServiceBinder) controller.get().onBind(it)).getDownService();
        service.setOnDownListener(new Recorder());
        for (int i = 0; i < 100 && service.downPositonDB == null; i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        service.cancelAll();
        controller.destroy();
        server.stop(0);
    }

    void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        if (path.startsWith("/gone/")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int start = 0, end = DATA.length - 1;
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (range != null) {
            String[] se = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(se[0]);
            if (se.length > 1) {
                end = Math.min(end, Integer.parseInt(se[1]));
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + DATA.length);
            ex.sendResponseHeaders(206, end - start + 1);
        } else {
            ex.sendResponseHeaders(200, DATA.length);
        }
        OutputStream out = ex.getResponseBody();
        for (int p = start; p <= end; p += 4096) {
            out.write(DATA, p, Math.min(4096, end + 1 - p));
            if (slow) {
                out.flush();
                Thread.sleep(100);
            }
        }
        out.close();
    }

    DownBean bean(String id, String path) {
        DownBean b = new DownBean();
        b.setDataType("1");
        b.setId(id);
        b.setTitle(id + "_app");
        b.setLink("http://127.0.0.1:" + server.getAddress().getPort() + path);
        b.setPostfix(".mpk");
        b.setSavePath(tmp.getRoot().getAbsolutePath());
        b.setSaveFileName(b.getTitle() + b.getPostfix());
        return b;
    }

    File saved(DownBean b) {
        return new File(tmp.getRoot(), b.getSaveFileName());
    }

    void await(String event) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (events.contains(event)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + event + " in " + events);
    }

    byte[] read(File f) throws Exception {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        byte[] b = new byte[(int) r.length()];
        r.readFully(b);
        r.close();
        return b;
    }

    @Test
    public void downloadsQueuedFileAndReportsEachStep() throws Exception {
        DownBean a = bean("11", "/f/app.mpk");
        assertEquals(4, service.down(a));
        await("finish 11");
        assertTrue(events.indexOf("queue 11 1") < events.indexOf("queue 11 2"));
        assertTrue(events.indexOf("start 11") < events.indexOf("finish 11"));
        assertTrue(events.contains("progress 11 " + DATA.length + "/" + DATA.length));
        assertArrayEquals(DATA, read(saved(a)));
        assertFalse(service.downPositonDB.isExist("11", "1"));
        assertTrue(service.isEmpty());
    }

    @Test
    public void refusesDuplicatesAndCancelsQueuedAndRunning() throws Exception {
        slow = true;
        DownBean a = bean("1", "/s/a.mpk");
        service.down(a);
        await("start 1");
        assertEquals(1, service.down(bean("1", "/s/a.mpk")));
        await("refused 1 1");
        service.down(bean("2", "/s/b.mpk"));
        service.down(bean("3", "/s/c.mpk"));
        service.down(bean("4", "/s/d.mpk"));
        await("start 2");
        await("start 3");
        // 三个下载空间都在下载，4 留在队列中
        assertEquals(2, service.down(bean("4", "/s/d.mpk")));
        service.cancelDown(bean("4", ""));
        assertTrue(events.contains("cancel 4 -1 6"));
        service.cancelAll();
        await("cancel 1 0 7");
        await("cancel 2 1 7");
        await("cancel 3 2 7");
        assertFalse(events.toString().contains("finish"));
        assertTrue(saved(a).length() < DATA.length);
        for (int i = 0; i < 40 && !service.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(service.isEmpty());
    }

    @Test
    public void missingFileEndsInErrorAfterRetries() throws Exception {
        service.down(bean("5", "/gone/x.mpk"));
        await("error 5 1");
        assertEquals(5, requests.size());
        assertTrue(service.isEmpty());
    }

    @Test
    public void stoppedDownloadResumesFromRecordedPosition() throws Exception {
        slow = true;
        DownBean a = bean("6", "/s/r.mpk");
        service.down(a);
        for (int i = 0; i < 100 && saved(a).length() < 20000; i++) {
            Thread.sleep(50);
        }
        service.cancelDown(a);
        await("cancel 6 0 7");
        long pos = 0;
        for (int i = 0; i < 40 && (pos == 0 || pos != saved(a).length()); i++) {
            Thread.sleep(50);
            pos = service.downPositonDB.getDownloadPositionById("6", "1")[0];
        }
        assertTrue(pos > 0 && pos < DATA.length);
        assertEquals(saved(a).length(), pos);
        slow = false;
        requests.clear();
        service.down(a);
        await("finish 6");
        assertTrue(requests.toString(), requests.contains("/s/r.mpk bytes=" + pos + "-" + DATA.length));
        assertArrayEquals(DATA, read(saved(a)));
    }

    class Recorder implements DownLoadListener {
        public void onDownCancel(DownLoaderBean bean, int index) {
            events.add("cancel " + bean.getDownBean().getId() + " " + bean.getId() + " " + index);
        }

        public void onDownError(DownBean bean, int errorType) {
            events.add("error " + bean.getId() + " " + errorType);
        }

        public void onDownFinish(DownBean bean) {
            events.add("finish " + bean.getId());
        }

        public void onDownProgressChange(DownBean bean, int speed, int downloadedSize, int totalSize) {
            events.add("progress " + bean.getId() + " " + downloadedSize + "/" + totalSize);
        }

        public void onDownStart(Queue queue, DownLoaderBean bean) {
            events.add("start " + bean.getDownBean().getId());
        }

        public void onDownVerificationEggs(DownLoaderBean bean) {
        }

        public void onVerifyMd5(DownBean bean) {
        }

        public void onDownQueueChange(Queue queue, int index, DownBean bean, int state) {
            events.add("queue " + bean.getId() + " " + state);
        }

        public void onDownRefused(Queue queue, DownBean bean, int state) {
            events.add("refused " + bean.getId() + " " + state);
        }
    }
}
