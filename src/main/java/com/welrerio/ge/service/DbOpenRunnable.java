package com.welrerio.ge.service;

import com.welrerio.ge.adapter.DwonloadAPKThreadDBAdapter;

/**
 * 在线程池中打开下载位置数据库，交给 DownService.downPositonDB
 */
class DbOpenRunnable implements Runnable {
    private final DownService service;

    DbOpenRunnable(DownService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // If opening fails, the error is only logged and this run never assigns downPositonDB.
        try {
            service.downPositonDB = new DwonloadAPKThreadDBAdapter(service).open();
            service.log("下载数据库已打开");
        } catch (Exception e) {
            service.log(e);
        }
    }
}
