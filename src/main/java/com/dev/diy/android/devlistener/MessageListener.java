package com.dev.diy.android.devlistener;

/**
 * 接收应用安装的消息
 */
public interface MessageListener {
	void onMessage(String packageName);
}
