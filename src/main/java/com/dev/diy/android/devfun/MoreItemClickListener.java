/*
 * Item click listener for the app ListView that only writes a debug log line; row taps are handled
 * by the listeners set in getView.
 */
package com.dev.diy.android.devfun;

import android.view.View;
import android.widget.AdapterView;

class MoreItemClickListener
    implements AdapterView.OnItemClickListener
{
	final DevFuns activity;

	MoreItemClickListener(DevFuns devfuns)
    {
        activity = devfuns;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        activity.logDebug("moreButton--itemClick");
    }
}
