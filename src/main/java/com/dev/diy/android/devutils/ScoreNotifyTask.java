/*
 * Runs on the main thread after an install reward. It passes the installed package name to
 * DevFuns.listener and reports the points to the listener manager, recomputed as eggs times the
 * current score parameter. Each listener is skipped when null.
 */
package com.dev.diy.android.devutils;

import com.dev.diy.android.devfun.DevFuns;
import com.dev.diy.android.devmain.DevInstance;

class ScoreNotifyTask implements Runnable {
	final DevInstallGetter owner;
	private final int eggs;

	ScoreNotifyTask(DevInstallGetter installGetter,int eggs) {
		owner = installGetter;
		this.eggs = eggs;
	}

	@Override
	public void run() {
		if(DevFuns.listener != null){
			DevFuns.listener.dispatch(owner.packageName);
		}
		if (DevInstance.listenerManager != null) {
			DevInstance.listenerManager.onScoreAdded((int)(eggs*owner.getScoreParam()));
		}
	}
}
