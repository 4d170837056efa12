package com.dev.diy.android.devlistener;

import java.util.ArrayList;
import java.util.List;

/**
 * 把安装成功的包名转给每个注册的监听
 */
public class MessageDispatcher {
	private List<MessageListener> listeners = new ArrayList<MessageListener>();

	public void addListener(MessageListener listener) {
		listeners.add(listener);
	}

	public void removeListener(MessageListener listener) {
		listeners.remove(listener);
	}

	public void dispatch(String packageName) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onMessage(packageName);
		}
	}
}
