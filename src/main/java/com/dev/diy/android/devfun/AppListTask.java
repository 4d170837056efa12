/*
 * Fetches one page of the recommended-app list on a background thread. It posts message 2 before
 * starting. It then builds the URL from the endpoint chosen for DevInstance.DEVUID, the app-list
 * path, the activity's page and the common parameters, and passes the response to
 * DevFuns.parseAppList, which posts each app to the handler. On completion it marks the activity
 * loaded, posts 1, and posts 0 only if parsing succeeded.
 */
package com.dev.diy.android.devfun;

import android.os.AsyncTask;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.NetUtils;

class AppListTask extends AsyncTask
{

    final DevFuns activity;

    AppListTask(DevFuns devfuns)
    {
        activity = devfuns;
    }

    protected Boolean fetchAppList(Void params[])
    {
        NetUtils httpManager = new NetUtils();
        String url = httpManager.selectEndpointUrl(DevInstance.DEVUID) + new NetUtils().getAppListUrl() + "page=" + activity.page + "&" + AppConfig.commonParams;
        String ret = NetUtils.postForm(activity, url, null, null);
        return activity.parseAppList(ret);
    }

    protected void onResult(Boolean parsed)
    {
        // Message 1 is posted whatever the parse result, so the progress bar is hidden even on
        // failure.
        activity.loaded = true;
        DevFuns.postMessage(activity, 1);
        if(parsed)
            DevFuns.postMessage(activity, 0);
    }

    protected void publishProgressUpdate(Void values[])
    {
        super.onProgressUpdate(values);
    }

    protected Object doInBackground(Object params[])
    {
        return fetchAppList((Void[])params);
    }

    protected void onCancelled()
    {
        super.onCancelled();
    }

    protected void onPostExecute(Object result)
    {
        onResult((Boolean)result);
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
        DevFuns.postMessage(activity, 2);
    }

    protected void onProgressUpdate(Object values[])
    {
        publishProgressUpdate((Void[])values);
    }
}
