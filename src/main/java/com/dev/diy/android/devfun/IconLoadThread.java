/*
 * Background thread that loads one app's bitmap from its logo value, once a case-insensitive
 * package match is found in the activity's list. It stores the bitmap on that AppInfo and posts
 * message 5, so MessageHandler copies the icon to matching entries and refreshes.
 */
package com.dev.diy.android.devfun;

import android.graphics.Bitmap;

class IconLoadThread extends Thread {
	final DevFuns activity;
	private AppInfo app = null;

	public IconLoadThread(DevFuns devfuns, AppInfo appInfo) {
		activity = devfuns;
		app = appInfo;
	}

	public void run() {
		Bitmap icon = null;
		if(activity.apps != null)
		{
			for(int i = 0; i < activity.apps.size(); i++)
			{
				if(app != null && activity.apps.get(i).getPackageName().equalsIgnoreCase(app.getPackageName()))
				{
					icon = activity.resourceLoader.loadBitmap(null, null, app.getLogo());
					app.setIcon(icon);
					activity.sendMessage(5, app);
					return;
				}
			}
		}
		else
		{
			return;
		}
	}
}
