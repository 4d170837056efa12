/*
 * Applies list and progress changes on the main looper, keyed by message code. Code 0 attaches the
 * adapter on its first call and refreshes it; 1 and 2 hide and show the progress bar. Codes 3 and
 * 4 append or front-insert an app and start its IconLoadThread, and 5 copies a loaded icon to
 * matching entries, then posts 0.
 */
package com.dev.diy.android.devfun;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class MessageHandler extends Handler
{
	final DevFuns activity;

    MessageHandler(DevFuns devfuns)
    {
        activity = devfuns;
    }

    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case 0:
            // The adapter is attached only once, on the first refresh, after apps has begun
            // receiving entries.
            if(activity.firstLoad)
            {
                activity.firstLoad = false;
                if(activity.listView != null && activity.adapter != null)
                    activity.listView.setAdapter(activity.adapter);
            }
            if(activity.adapter != null)
                activity.adapter.notifyDataSetChanged();
            break;
        case 1:
            if(activity.progressBar != null)
                activity.progressBar.setVisibility(View.GONE);
            break;
        case 2:
            if(activity.progressBar != null)
                activity.progressBar.setVisibility(View.VISIBLE);
            break;
        case 3:
            if(activity.apps != null)
            {
                AppInfo appInfo = (AppInfo)msg.obj;
                // The app is added before its icon thread starts because that thread only loads
                // the icon if it finds the package in apps.
                activity.apps.add(appInfo);
                (new IconLoadThread(activity, appInfo)).start();
            }
            break;
        case 4:
            if(activity.apps != null)
            {
                AppInfo appInfo = (AppInfo)msg.obj;
                activity.apps.add(0, appInfo);
                (new IconLoadThread(activity, appInfo)).start();
            }
            break;
        case 5:
            if(activity.apps != null)
            {
                AppInfo app = (AppInfo)msg.obj;
                for(int i = 0; i < activity.apps.size(); i++)
                    if(activity.apps.get(i).getPackageName().equals(app.getPackageName()))
                        activity.apps.get(i).setIcon(app.getIcon());

                // Posting 0 instead of refreshing directly routes the redraw through the same
                // first-load path, which attaches the adapter if that has not happened yet.
                DevFuns.postMessage(activity, 0);
            }
            break;
        default:
            break;
        }
    }
}
