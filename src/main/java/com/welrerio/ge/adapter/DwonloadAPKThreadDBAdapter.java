package com.welrerio.ge.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载线程位置表：每个下载（id + 数据类型）的每个线程一行，记录下一个要写的字节位置和状态
 */
public class DwonloadAPKThreadDBAdapter {
    private static final String DB_NAME = "down_position.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "down_thread";
    /** 最多的下载线程数 */
    private static final int MAX_THREAD = 5;

    /** 下载中 */
    private static final int STATE_DOWNING = 1;

    private static final String WHERE_DOWN = "down_id=? AND data_type=?";

    private final DBHelper helper;
    private SQLiteDatabase db = null;

    public DwonloadAPKThreadDBAdapter(Context context) {
        helper = new DBHelper(context);
    }

    public DwonloadAPKThreadDBAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    /**
     * 数据库中是否有该下载的记录
     */
    public boolean isExist(String id, String dataType) {
        Cursor c = db.query(TABLE, new String[]{"thread_id"}, WHERE_DOWN,
                new String[]{id, dataType}, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * 删除该下载的全部记录
     */
    public void resetData(String id, String dataType) {
        db.delete(TABLE, WHERE_DOWN, new String[]{id, dataType});
    }

    /**
     * 每个线程下一个要写的位置，下标为线程号，没有记录的为 0
     */
    public long[] getDownloadPositionById(String id, String dataType) {
        long[] positions = new long[MAX_THREAD];
        Cursor c = db.query(TABLE, new String[]{"thread_id", "position"}, WHERE_DOWN,
                new String[]{id, dataType}, null, null, null);
        try {
            while (c.moveToNext()) {
                int threadId = c.getInt(0);
                if (threadId >= 0 && threadId < MAX_THREAD) {
                    positions[threadId] = c.getLong(1);
                }
            }
        } finally {
            c.close();
        }
        return positions;
    }

    /**
     * 记录线程的位置
     */
    public synchronized void updatePosition(String id, String dataType, int threadId, long position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("state", STATE_DOWNING);
        int rows = db.update(TABLE, values, WHERE_DOWN + " AND thread_id=?",
                new String[]{id, dataType, String.valueOf(threadId)});
        if (rows == 0) {
            values.put("down_id", id);
            values.put("data_type", dataType);
            values.put("thread_id", threadId);
            db.insert(TABLE, null, values);
        }
    }

    /**
     * 更新该下载全部线程的状态（2 下载完成）
     */
    public void updateThreadState(int state, String id, String dataType) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        db.update(TABLE, values, WHERE_DOWN, new String[]{id, dataType});
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " down_id TEXT, data_type TEXT, thread_id INTEGER, position INTEGER, state INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
