package com.android.yuanfenpaipaikan;

import android.app.Activity;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.ScoreManager;

/**
 * Common base of the app's screens: the activity itself, its AQuery, the SDK entry and the
 * user's points.
 */
public class BaseActivity extends Activity {
	public Activity mthis;
	public AQuery aq;
	public DevInstance geInstance;
	/** 积分, read again on every start so points earned elsewhere are seen */
	public int nowPoints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mthis = this;
		aq = new AQuery(this);
		geInstance = DevInstance.getInstance();
	}

	// onStart runs before onActivityResult on a return, so the result handling sees new points;
	// the SDK opens its app wall from the screen shown.
	@Override
	protected void onStart() {
		super.onStart();
		geInstance.setContext(this);
		nowPoints = new ScoreManager(this).getScore();
	}
}
