package com.dev.diy.android.devutils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Task to show toasts from non-UI threads.
 * <p>
 * This is the Runnable that will be posted to the UI thread.
 */
class ToastTask implements Runnable {

	private final Context context;
	private final String message;

	ToastTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public void run() {
		// This will be run on the UI thread.
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
