/*
 * Keeps one process-wide manager that prefetches popup ads when created and shows them through its
 * current PopupAdTask. When show finds the queue empty it still calls show, which then displays
 * nothing, and starts a fresh fetch for the next call.
 */
package com.dev.diy.android.popup;

import android.content.Context;

public class PopupAdManager {
    private Context context;
    /**
     * Lazily created and never reset; the context from the first getInstance call is kept and
     * later ones are ignored.
     */
    private static PopupAdManager instance = null;
    private PopupAdTask task = null;

    private PopupAdManager(Context context) {
        this.context = context;
        this.task = new PopupAdTask(this.context);
        task.execute(new Void[0]);
    }

    public static PopupAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new PopupAdManager(context);
        }

        return instance;
    }

    public void show(Context context) {
        if (task.getCount() >= 1) {
            task.show(context);
        } else if (task.getCount() < 1) {
            task.show(context);
            task = new PopupAdTask(this.context);
            task.execute(new Void[0]);
        }
    }

    public void dismiss() {
        // dialog stays null until an ad with an image has been shown.
        if(task.getDialog() != null)
		{
		task.getDialog().dismiss();
		}
    }
}
