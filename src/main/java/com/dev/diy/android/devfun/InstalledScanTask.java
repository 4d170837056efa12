/*
 * Collects the package names of non-system installed apps into the activity's installedPackages on
 * a background thread, so parseAppList can treat listed apps as already installed. It posts no
 * message when done and returns true.
 */
package com.dev.diy.android.devfun;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.List;

class InstalledScanTask extends AsyncTask
{
	final DevFuns activity;

    InstalledScanTask(DevFuns devfuns)
    {
        activity = devfuns;
    }

    protected Boolean scanInstalled(Void params[])
    {
        PackageManager pm = activity.getPackageManager();
        List packages = pm.getInstalledPackages(0);
        for(int i = 0; i < packages.size(); i++)
        {
            PackageInfo packageInfo = (PackageInfo)packages.get(i);
            // Updated system apps also carry FLAG_SYSTEM, so they are skipped too.
            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            activity.installedPackages.add(packageInfo.packageName);
        }

        return true;
    }

    protected Object doInBackground(Object params[])
    {
        return scanInstalled((Void[])params);
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
