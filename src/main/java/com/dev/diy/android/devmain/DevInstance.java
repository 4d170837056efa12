package com.dev.diy.android.devmain;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dev.diy.android.devfun.DevFuns;
import com.dev.diy.android.devutils.OnlyKeyManager;
import com.dev.diy.android.popup.PopupAdManager;
import com.welrerio.ge.service.DownService;

/**
 * SDK 入口
 */
public class DevInstance {
	/** 开发者 ID */
	public static String DEVUID = "";
	/** 下载通知样式：0 系统通知，1 mobile7_ge_notidown 布局 */
	public static int DEV_DOWN_STYLE = 0;
	public static DownService downService = null;
	public static Handler uiHandler = new Handler(Looper.getMainLooper());
	/** 宿主应用的积分回调，可为空 */
	public static ScoreListener listenerManager = null;
	/** 输出调试日志 */
	public static boolean isDevOpenTest = false;
	/** 积分墙：显示并发放积分 */
	public static boolean isDevOpenIntegralWallScore = true;
	/** 下载来自广告（true）还是应用列表（false） */
	public static boolean isDevIntegraWallOrNormalGE = false;
	/** mini 广告点击时打开应用列表 */
	public static boolean isDevOpenList = false;
	/** 下载时提示可获得积分 */
	public static boolean isDevShowRemindScore = true;

	private static DevInstance instance = null;
	private static Context context = null;

	public interface ScoreListener {
		void onScoreAdded(int score);

		void onScoreFailed(String message);
	}

	public static DevInstance getInstance() {
		if (instance == null)
			instance = new DevInstance();
		return instance;
	}

	/**
	 * 显示弹出广告，并记下打开应用列表用的 context
	 */
	public void showPopGe(Context ctx) {
		context = ctx;
		PopupAdManager.getInstance(ctx).show(ctx);
		new Thread() {
			public void run() {
				OnlyKeyManager.getInstance(context, null).syncKey();
			}
		}.start();
	}

	/** 记下打开应用列表用的 context（当前显示的界面） */
	public void setContext(Context ctx) {
		context = ctx;
	}

	public void setListSkin(String skin) {
		DevFuns.theme = skin;
	}

	public static void loadFuns() {
		Intent intent = new Intent(context, DevFuns.class);
		context.startActivity(intent);
	}
}
