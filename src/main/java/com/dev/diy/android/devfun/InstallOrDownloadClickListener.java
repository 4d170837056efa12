/*
 * Handles a tap on a row's action button exactly as a row tap is handled. It launches the app when
 * it is marked installed. Otherwise it clears DevInstance.isDevIntegraWallOrNormalGE and starts an
 * AppInstallChecker with the app's details. The position is fixed when getView binds the button.
 */
package com.dev.diy.android.devfun;

import android.content.Intent;
import android.view.View;

import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.AppInstallChecker;

class InstallOrDownloadClickListener
	implements View.OnClickListener
{
	final AppListAdapter adapter;
	private final int position;

	InstallOrDownloadClickListener(AppListAdapter applistadapter, int position)
	{
		adapter = applistadapter;
		this.position = position;
	}

	public void onClick(View view)
	{
		if(adapter.getApp(position).isInstalled())
			try
			{
				// A launch failure is printed and otherwise ignored.
				Intent openapp = adapter.activity.getPackageManager().getLaunchIntentForPackage(adapter.getApp(position).getPackageName());
				adapter.activity.startActivity(openapp);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		else
		{
			DevInstance.isDevIntegraWallOrNormalGE = false;
			(new AppInstallChecker(adapter.activity, adapter.getApp(position).getIcon(), adapter.getApp(position).getTitle(), adapter.getApp(position).getRecommend(), adapter.getApp(position).getDownloadUrl(), adapter.getApp(position).getPackageName(), adapter.getApp(position).getAppId())).execute(new Void[0]);
		}
	}
}
