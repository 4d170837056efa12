/*
 * Backs the app ListView with the activity's own apps list by reference, so entries that
 * MessageHandler adds appear after notifyDataSetChanged. Row views are recycled through a
 * ViewHolder stored as each view's tag. Every bind refreshes the header score and attaches new
 * button and row listeners bound to that position.
 */
package com.dev.diy.android.devfun;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dev.diy.android.devmain.DevInstance;

import java.util.List;

class AppListAdapter extends BaseAdapter
{
	final DevFuns activity;
	private List<AppInfo> apps;

	public AppListAdapter(DevFuns devfuns, List<AppInfo> list)
	{
		activity = devfuns;
		apps = list;
	}

	public AppInfo getApp(int position)
	{
		return apps.get(position);
	}

	public int getCount()
	{
		return apps.size();
	}

	public Object getItem(int position)
	{
		return getApp(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;

		// Each bind also refreshes the header score, so a changed score appears as soon as any row
		// is redrawn.
		if(activity.scoreView != null)
			activity.scoreView.setText(String.valueOf(activity.scoreManager.getScore()));
		float scoreParam = activity.scoreManager.getScoreParam();
		if(view == null)
		{
			holder = new ViewHolder(activity, activity);
			view = holder.root;
			view.setTag(holder);
		} else
		{
			holder = (ViewHolder)view.getTag();
		}

		if (getApp(position).getIcon() == null)
			holder.icon.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		else
			holder.icon.setImageBitmap(getApp(position).getIcon());
		holder.titleView.setText(getApp(position).getTitle());
		holder.subtitleView.setText(getApp(position).getRecommend());
		if (getApp(position).isInstalled())
		{
			holder.actionButton.setText("已安装");
		} else
		{
			// Example: with a score parameter of 1.5 and egg 15, the label shows the send type, 送,
			// 22 and the unit, because the int cast truncates 22.5.
			if(DevInstance.isDevOpenIntegralWallScore)
				holder.actionButton.setText(getApp(position).getSendType() + "送" + (int)(scoreParam * getApp(position).getEgg()) + getApp(position).getButtonUnit());
			else
				holder.actionButton.setText("立即下载");
		}

		// Listeners are replaced on every bind because a recycled view would otherwise keep the
		// position of the row it showed before.
		holder.actionButton.setOnClickListener(new InstallOrDownloadClickListener(this, position));
		holder.actionButton.setFocusable(false);
		holder.row.setFocusable(false);
		holder.row.setOnClickListener(new AppButtonClickListener(this, position));
		return view;
	}
}
