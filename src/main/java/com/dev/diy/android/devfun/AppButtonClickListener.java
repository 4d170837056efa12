/*
 * Handles a tap on a list row. If the app at the bound position is marked installed, it asks the
 * package manager for that package's launch intent and starts it. Otherwise it hands the app's
 * icon, texts, download URL, package name and id to a new AppInstallChecker task.
 */
package com.dev.diy.android.devfun;

import android.content.Intent;
import android.view.View;

import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.AppInstallChecker;

class AppButtonClickListener
    implements View.OnClickListener
{

    final AppListAdapter adapter;
    private final int position;
    AppButtonClickListener(AppListAdapter applistadapter, int position)
    {
        adapter = applistadapter;
        this.position = position;
    }

    public void onClick(View view)
    {
        if(adapter.getApp(position).isInstalled())
            try
            {
                // Any failure to resolve or start the launch intent is printed and otherwise
                // ignored, so the tap does nothing visible.
                Intent openapp = adapter.activity.getPackageManager().getLaunchIntentForPackage(adapter.getApp(position).getPackageName());
                adapter.activity.startActivity(openapp);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        else
        {
            // The shared DevInstance flag is cleared before the checker starts. Every getApp call
            // reads the same fixed position.
            DevInstance.isDevIntegraWallOrNormalGE = false;
            (new AppInstallChecker(adapter.activity, adapter.getApp(position).getIcon(), adapter.getApp(position).getTitle(), adapter.getApp(position).getRecommend(), adapter.getApp(position).getDownloadUrl(), adapter.getApp(position).getPackageName(), adapter.getApp(position).getAppId())).execute(new Void[0]);
        }
    }
}
