package com.dev.diy.android.devlistener;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * 长按显示应用的版本号
 */
public class VersionToastListener implements View.OnLongClickListener {
	private Context context;

	public VersionToastListener(Context context) {
		this.context = context;
	}

	public boolean onLongClick(View v) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(context, "version " + version, Toast.LENGTH_SHORT).show();
		return true;
	}
}
