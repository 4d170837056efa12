/*
 * Sets up the entry screen. If the "ison" preference is false, it asks the server once, stores
 * true when the reply parses to 1, and then shows the geInstance popup. The two checkboxes set the
 * static isManorWoman, 1 for the man box and 2 for the woman box, which ImageViewActivity reads.
 * The top button calls carmer, which either shows the points dialog or leads to cameraGet or
 * albumGet. When a picture has been chosen, selPicCallback stores it in static fields and opens
 * ScanningActivity.
 */
package com.android.yuanfenpaipaikan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dev.diy.android.devmain.DevInstance;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseCamera {
	public static Bitmap orBitmap;

	ImageView left_up_but;
	Button but;
	EditText et;

	public static Bitmap myBitmap;
	private LayoutInflater mInflater;
	public static String qq;
	public static int isManorWoman = 1;
	CheckBox man, woman;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The upload URL is set before super.onCreate.
		this.setUploadUrl("http://photo-host.example/testupload.php");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		super.onCreate(savedInstanceState);
		Tools.getPrimaryKey(this);

		setContentView(R.layout.main);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		String url = "http://photo-host.example/appcheck.php?appname=mumayi";

		boolean flag = Tools.readPreferencesBoolean(mthis, "ison", false);

		if (flag == false) {

			Tools.userCommonAsyncTask(url, false,
					new Tools.CommonAsyCallBack() {

						@Override
						public void OnGetJson(String json) {

							// A reply that is not numeric makes Integer.parseInt throw
							// NumberFormatException before the popup is shown. Any number other
							// than 1 leaves the preference unchanged.
							if (Integer.parseInt(json) == 1) {
								Tools.writePreferences(mthis, "ison",
										Boolean.valueOf(true));
							}

							// geInstance is only assigned inside this callback or in the else
							// branch below, so it stays unassigned until the server replies.
							geInstance = DevInstance.getInstance();
							geInstance.showPopGe(mthis);

						}

					}, mthis, "正在获取积分", false);
		} else {
			geInstance = DevInstance.getInstance();
			geInstance.showPopGe(mthis);
		}
		// Each onCreate resets the choice to 1, whatever the static field held from an earlier
		// run.
		isManorWoman = 1;
		man = (CheckBox) findViewById(R.id.man);

		woman = (CheckBox) findViewById(R.id.women);

		man.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isManorWoman = 1;
				// Clearing the other box keeps the two checkboxes acting as a single choice.
				// Checking the same box again leaves the value unchanged.
				woman.setChecked(false);
			}
		});
		woman.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isManorWoman = 2;
				man.setChecked(false);
			}
		});

		left_up_but = (ImageView) findViewById(R.id.left_up_but);
		left_up_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				carmer();
			}
		});

	}

	/**
	 * Each tap on the sure button calls carmer, just as the top button does.
	 */
	void initTip() {
		Dialog dialog = new Dialog(mthis);

		View registview = mInflater.inflate(R.layout.regist, null);
		dialog.setContentView(registview);
		dialog.show();

		but = (Button) registview.findViewById(R.id.sure);
		et = (EditText) registview.findViewById(R.id.account);
		but.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				carmer();

			}
		});
	}

	void carmer() {

		// Only 10 or more points open the photo dialogs. For example, nowPoints of 9 shows
		// checkPoint instead.
		if (nowPoints < 10) {

			checkPoint();

		} else {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("谢谢使用，请将脸对准屏幕")
					.setPositiveButton("拍照",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle("选择照片")
											.setItems(
													R.array.select_dialog_items,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Index 0 of select_dialog_items takes a photo with
															// the camera and index 1 picks from the album. Any
															// other index does nothing.
															switch (which) {
															// 用户选择拍照获取图片
															case 0:
																cameraGet();
																break;

															case 1:
																albumGet();
																break;
															default:
																break;
															}

														}
													}).create().show();
								}
							}).create().show();
		}

	}

	@Override
	public void selPicCallback() {
		// The static fields outlive this activity instance, and myBitmap holds the copy converted
		// by Tools.drawableToBitmapRGB_565.
		orBitmap = b;
		myBitmap = Tools.drawableToBitmapRGB_565(b);

		Intent intent = new Intent(MainActivity.this, ScanningActivity.class);
		Map<String, String> paramss = new HashMap<String, String>();
		paramss.put("id", Tools.PRIMARYKEY);

		startActivity(intent);

	}

	private void submitFinishCallback() {

	}

	@Override
	protected void doSubmit(int requestCode, String result) {

		super.doSubmit(requestCode, result);
	}

	@Override
	public void submitFinishCallback(int requestCode) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls Tools.exit and then still passes the event to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Tools.exit(mthis);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The confirm button sets the skin to "red" and then calls DevInstance.loadFuns. Cancel only
	 * closes the dialog.
	 */
	void checkPoint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mthis);
		builder.setMessage("您的积分为" + nowPoints
				+ ",请免费下载软件使用获得积分,下载一次便可永久使用,快看看你变成男(女)后的样子吧.");
		builder.setTitle("对不起");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						geInstance.setListSkin("red");

						DevInstance.loadFuns();

					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}
}
