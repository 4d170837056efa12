/*
 * Activity that shows a list of recommended apps, built entirely in code, with a themed head bar,
 * a score display and a footer. onCreate builds the views, registers with a new static
 * MessageDispatcher and starts InstalledScanTask and AppListTask. The list response is parsed here
 * into AppInfo objects, which are posted to MessageHandler. The handler adds them to the shared
 * apps list on the main thread and refreshes the adapter. onMessage marks a package installed when
 * the dispatcher reports it, then refreshes the score and the list.
 */
package com.dev.diy.android.devfun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.diy.android.devlistener.MessageDispatcher;
import com.dev.diy.android.devlistener.MessageListener;
import com.dev.diy.android.devlistener.VersionToastListener;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.DevLog;
import com.dev.diy.android.devutils.DrawableLoader;
import com.dev.diy.android.devutils.ScoreManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DevFuns extends Activity implements MessageListener {
	/**
	 * Created while the activity is constructed, so it is bound to the main looper; background
	 * tasks and threads post through it to change the list on the UI thread.
	 */
	private MessageHandler handler = new MessageHandler(this);
	ListView listView = null;
	/**
	 * Shared by reference with the adapter; entries added here by MessageHandler show up after a
	 * refresh.
	 */
	List<AppInfo> apps = new ArrayList<AppInfo>();
	ProgressBar progressBar = null;
	/**
	 * Sent by AppListTask as the page query parameter of the list request.
	 */
	int page = 0;
	/**
	 * Set by AppListTask when the request finishes, whatever its outcome.
	 */
	boolean loaded = false;
	AppListAdapter adapter = null;
	/**
	 * Lets MessageHandler attach the adapter to the ListView only on the first refresh message.
	 */
	boolean firstLoad = true;
	/**
	 * Names of non-system installed packages, filled by InstalledScanTask; parseAppList uses it to
	 * treat listed apps as installed.
	 */
	List<String> installedPackages = new ArrayList<String>();
	ScoreManager scoreManager = null;
	DrawableLoader resourceLoader = null;
	/**
	 * Selects the head bar background in buildView; any value other than blue, red or black falls
	 * back to green.
	 */
	public static String theme = "";
	/**
	 * Head bar title; null shows the built-in default text.
	 */
	public static String title;
	/**
	 * Replaced with a new dispatcher each time buildView runs; onDestroy removes this activity
	 * from it.
	 */
	public static MessageDispatcher listener;
	TextView scoreView;

	/**
	 * Builds the whole layout and then starts both background tasks. scoreManager and
	 * resourceLoader are set first because the adapter, the ViewHolder and the score view all read
	 * them.
	 */
	private RelativeLayout buildView() {
		scoreManager = new ScoreManager(this);
		resourceLoader = DrawableLoader.getInstance();
		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(Color.WHITE);
		root
				.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));

		// add head bar
		RelativeLayout headBar = new RelativeLayout(this);
		// The list view's BELOW rule refers to this id, which places the list under the head bar.
		headBar.setId(90900);
		if (theme.equals("blue")) {
			headBar.setBackgroundDrawable(resourceLoader.loadDrawable(this,
					"ge_blue.9.png", null)); // Blue
		} else if (theme.equals("red")) {
			headBar.setBackgroundDrawable(resourceLoader.loadDrawable(this,
					"ge_red.9.png", null)); // Red
		} else if (theme.equals("black")) {
			headBar.setBackgroundDrawable(resourceLoader.loadDrawable(this,
					"ge_black.9.png", null)); // Black
		} else if (theme.equals("green")) {
			headBar.setBackgroundDrawable(resourceLoader.loadDrawable(this,
					"ge_green.9.png", null)); // Green
		} else {
			headBar.setBackgroundDrawable(resourceLoader.loadDrawable(this,
					"ge_green.9.png", null)); // Green
		}
		// The height of 69 is in raw pixels, unlike the margins below that go through dipToPx.
		headBar.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 69));
		root.addView(headBar);

		// add back button
		ImageView backButton = new ImageView(this);
		Drawable backBtnStart = resourceLoader.loadDrawable(this,
				"ge_ret.png", null);
		Drawable backBtnPress = resourceLoader.loadDrawable(this,
				"ge_ret_pressed.png", null);
		backButton.setImageDrawable(resourceLoader.createStateListDrawable(backBtnPress,
				backBtnStart));
		backButton.setId(90901);
		backButton.setPadding(20, 20, 20, 20);
		RelativeLayout.LayoutParams lp_backBtn = new RelativeLayout.LayoutParams(
				52, 52);
		lp_backBtn.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		backButton.setLayoutParams(lp_backBtn);
		headBar.addView(backButton);
		backButton.setOnClickListener(new FinishClickListener(this));

		// add line
		ImageView splitLine = new ImageView(this);
		RelativeLayout.LayoutParams lp_line = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the divider line right of the back button, referenced by its id.
		lp_line.addRule(RelativeLayout.RIGHT_OF, 90901);
		lp_line.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		splitLine.setLayoutParams(lp_line);
		headBar.addView(splitLine);
		Drawable splitLineDrawable = resourceLoader.loadDrawable(this,
				"ge_line.png", null);
		splitLine.setImageDrawable(splitLineDrawable);

		// add title
		TextView tv = new TextView(this);
		if (title != null) {
			tv.setText(title);
		} else {
			tv.setText("热门应用推荐");
		}
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(18);
		RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_title.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		tv.setLayoutParams(lp_title);
		headBar.addView(tv);
		tv.setOnLongClickListener(new VersionToastListener(this));

		// add score text view
		scoreView = new TextView(this);
		scoreView.setId(90902);
		scoreView.setText(String.valueOf(scoreManager.getScore()));
		scoreView.setTextColor(Color.WHITE);
		scoreView.setTextSize(14);
		RelativeLayout.LayoutParams lp_scoreTV = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_scoreTV.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		lp_scoreTV
				.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp_scoreTV.rightMargin = resourceLoader.dipToPx(this, 20);
		scoreView.setLayoutParams(lp_scoreTV);
		headBar.addView(scoreView);

		// add score bitmap
		ImageView scoreIV = new ImageView(this);
		Bitmap scoreBitmap = resourceLoader.loadBitmap(this,
				"ge_money.png", null);
		scoreIV.setImageBitmap(scoreBitmap);
		RelativeLayout.LayoutParams lp_scoreIV = new RelativeLayout.LayoutParams(
				scoreBitmap.getWidth(), scoreBitmap.getHeight());
		lp_scoreIV.rightMargin = resourceLoader.dipToPx(this, 5);
		lp_scoreIV.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Placed left of the score text by its id, so the coin image and the number stay together
		// at the right edge.
		lp_scoreIV.addRule(RelativeLayout.LEFT_OF, 90902);
		scoreIV.setLayoutParams(lp_scoreIV);
		headBar.addView(scoreIV);
		// Both score views stay in the layout but are hidden when the integral-wall score is off,
		// so the adapter can still set the score text.
		if (!DevInstance.isDevOpenIntegralWallScore) {
			scoreView.setVisibility(View.GONE);
			scoreIV.setVisibility(View.GONE);
		}

		// add moreList -- listView
		listView = new ListView(this);
		listView.setId(90903);
		listView.setCacheColorHint(Color.WHITE);
		Drawable listViewDivider = resourceLoader.loadDrawable(this,
				"ge_list_divider.png", null);
		listView.setDivider(listViewDivider);
		listView.setFadingEdgeLength(resourceLoader.dipToPx(this, 15));
		listView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE
				| ViewGroup.PERSISTENT_SCROLLING_CACHE);
		listView.setVerticalScrollBarEnabled(false);
		RelativeLayout.LayoutParams lp_moreList = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_moreList.addRule(RelativeLayout.BELOW, 90900);
		listView.setLayoutParams(lp_moreList);
		root.addView(listView);
		// This listener only logs; taps on a row's inner layout go to the AppButtonClickListener
		// set in getView.
		listView.setOnItemClickListener(new MoreItemClickListener(this));

		// add moreListFooterView -- RelativeLayout & TextView
		RelativeLayout moreListFooterView = new RelativeLayout(this);
		moreListFooterView.setBackgroundColor(Color.GRAY);
		moreListFooterView.setPadding(0, 14, 0, 20);
		moreListFooterView.setFocusable(false);
		moreListFooterView.setLayoutParams(new AbsListView.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Added before any adapter is set; on older platforms ListView rejects addFooterView once
		// an adapter is attached.
		listView.addFooterView(moreListFooterView);

		// Created now, but attached to the list only when MessageHandler handles its first message
		// 0, so the list stays empty until a parse succeeds.
		adapter = new AppListAdapter(this, apps);
		
		RelativeLayout moreButtonLayout = new RelativeLayout(this);
		moreButtonLayout.setEnabled(false);
		RelativeLayout.LayoutParams lp_more = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_more.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		moreButtonLayout.setLayoutParams(lp_more);

		Drawable drawableUnpr = resourceLoader.loadDrawable(this,
				"ge_more_unpressed.png", null);
		Drawable drawablePr = resourceLoader.loadDrawable(this,
				"ge_more_pressed.png", null);
		moreButtonLayout.setBackgroundDrawable(resourceLoader.createStateListDrawable(drawablePr,
				drawableUnpr));
		moreListFooterView.addView(moreButtonLayout);

		Drawable btnImage = resourceLoader.loadDrawable(this,
				"ge_menu_more.png", null);
		// setCompoundDrawables draws nothing without bounds, so the image's minimum size is set as
		// its bounds first.
		btnImage.setBounds(0, 0, btnImage.getMinimumWidth(), btnImage
				.getMinimumHeight());
		TextView moreButton = new TextView(this);
		moreButton.setPadding(20, 5, 20, 5);
		moreButton.setCompoundDrawables(btnImage, null, null, null);
		moreButton.setText("更多应用推荐");
		moreButton.setGravity(Gravity.CENTER);
		moreButton.setTextSize(20);
		moreButton.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp_moreTV = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_moreTV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		moreButtonLayout.addView(moreButton, lp_moreTV);

		// add progress bar
		progressBar = new ProgressBar(this);
		progressBar.setId(90904);
		RelativeLayout.LayoutParams lp_progressBar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_progressBar.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		root.addView(progressBar, lp_progressBar);

		// A new dispatcher replaces the static one here, so listeners registered on the previous
		// instance no longer receive messages through this field.
		listener = new MessageDispatcher();
		listener.addListener(this);
		
		// Under the serial default AsyncTask executor of newer platforms, the scan finishes before
		// the list fetch starts, so installedPackages is filled when parseAppList reads it.
		new InstalledScanTask(this).execute(new Void[0]);
		new AppListTask(this).execute(new Void[0]);
		return root;
	}

	/**
	 * Posts a message that carries only a what code; sendMessage below also attaches an object.
	 */
	private void notifyHandler(int what) {
		Message msg = new Message();
		msg.what = what;

		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Can be called from any thread: the message is queued and handled later on the handler's
	 * looper. obtainMessage takes it from the shared pool.
	 */
	final void sendMessage(int what, Object extra) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = extra;

			handler.sendMessage(msg);
		}
	}

	// lets the tasks and the handler of this package post an empty message
	static void postMessage(DevFuns activity, int what) {
		activity.notifyHandler(what);
	}

	/**
	 * Runs on AppListTask's background thread, so it never changes apps directly. Each app is sent
	 * to MessageHandler as message 3 (installed, appended) or 4 (not installed, inserted at the
	 * front). It returns false on empty or literal Null content, a status other than 1, or any
	 * JSON error; apps already posted before the failure stay queued.
	 */
	final boolean parseAppList(String content) {
		try {
			logDebug("content:" + content);
			if (content == null || content.trim().length() <= 0
					|| content.equals("Null")) {
				throw new Exception("服务返回的内容为空→ content = " + content);
			}
			if (content == null) {
				throw new Exception("服务返回的内容为空→ content = " + content);
			}

			JSONObject jsonobject = new JSONObject(content);
			int status = jsonobject.getInt("status");
			logDebug("status:" + status);
			if (status != 1) {
				throw new Exception("此设备已安装过此应用");
			}
			SharedPreferences sharedPreferences = this.getSharedPreferences("spname",
					Context.MODE_PRIVATE);
			// The button unit text comes from shared preferences and falls back to 金币 when unset.
			String button = sharedPreferences.getString("buttonunit","金币");
			JSONObject contentJson = new JSONObject(jsonobject
					.getString("data"));
			// The data object is keyed by the strings 1 to count: keys 1, 2 and 3 give three apps
			// in that order. A gap in that range makes getString throw, and parsing ends with
			// false.
			int count = contentJson.length();
			for (int i = 1; i <= count; i++) {
				JSONObject appObject = new JSONObject(contentJson
						.getString(String.valueOf(i)));
				int install = appObject.getInt("install");
				String packageName = appObject.getString("packagename");
				// The icon starts null; IconLoadThread fills it from the logo value after the
				// handler adds the app.
				AppInfo appInfo = new AppInfo(install, appObject
						.getInt("appid"), appObject.getString("download"),
						null, appObject.getString("title"), appObject
								.getString("recommend"), appObject
								.getString("sendtype"), button, appObject
								.getInt("egg"), packageName, appObject
								.getString("logo"));
				if (apps == null)
					throw new Exception("应用列表为空");
				// Example: install 0, package found by the scan and testID false gives message 3;
				// with testID true it gives message 4. Any nonzero install is message 3.
				if (install == 0) {
					if (installedPackages.contains(packageName)&&!sharedPreferences.getBoolean("testID", false)) {
						appInfo.setInstalled(true);
						sendMessage(3, appInfo);
					} else {
						sendMessage(4, appInfo);
					}
				} else {
					appInfo.setInstalled(true);
					sendMessage(3, appInfo);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logDebug("analysisJsonException");
			return false;
		}
		return true;
	}

	/**
	 * Logs under the GEList tag only when DevInstance.isDevOpenTest is set.
	 */
	public void logDebug(String content) {
		if (DevInstance.isDevOpenTest) {
			DevLog.logDebug("GEList", content);
		}
	}

	/**
	 * Called through the MessageDispatcher with a package name. Every entry with that name is
	 * marked installed, then the score text and list are refreshed. Because it touches views, it
	 * must run on the main thread.
	 */
	@Override
	public void onMessage(String packageName) {
		if (apps != null) {
			for (int i = 0; i < apps.size(); i++) {
				if (apps.get(i).getPackageName().equals(packageName)) {
					apps.get(i).setInstalled(true);
				}
			}
		}

		if (scoreView != null) {
			scoreView.setText(String.valueOf(scoreManager.getScore()));
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Unregisters from the static dispatcher so it stops calling back into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		listener.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(buildView());
	}

	/**
	 * Only the first Back press, not auto-repeats, finishes the activity. Returning false leaves
	 * every key event unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}
}
