/*
 * Requests an image name from the server for the gender in MainActivity.isManorWoman, then shows
 * that picture with a caption. When nowPoints is positive or the "ison" preference is set, the
 * full image loads through aq. Otherwise it loads through ImageDownloader and is blurred in the
 * callback, the caption opens DevFuns, and a dialog shows the current points. Returning from
 * DevFuns calls init again with the stored json, so the points check runs again.
 */
package com.android.yuanfenpaipaikan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.diy.android.devfun.DevFuns;

import java.util.Random;

public class ImageViewActivity extends BaseActivity {

	ImageDownloader imageDownloader;
	ImageView image_view;
	ImageView imageView;
	Random random;
	TextView showtxt;
	String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageDownloader = Tools.getImageDownloader(ImageViewActivity.this,
				"paipaikan/");

		Tools.userCommonAsyncTask("http://photo-host.example/randpic.php?isManorWoman="
				+ MainActivity.isManorWoman, true,
				new Tools.CommonAsyCallBack() {

					@Override
					public void OnGetJson(String json) {

						// init calls setContentView, so it needs the json first and rebuilds every
						// view field each time it runs.
						init(json);

						super.OnGetJson(json);
					}
				}, ImageViewActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reuses the json from the first response instead of asking the server again.
		init(json);

		super.onActivityResult(requestCode, resultCode, data);
	}

	void init(String json) {
		this.json = json;
		setContentView(R.layout.imageview);
		imageView = (ImageView) findViewById(R.id.imageview);
		showtxt = (TextView) findViewById(R.id.showtxt);

		// A single point is enough here, and the "ison" preference bypasses the points check
		// altogether.
		if (nowPoints > 0 || Tools.readPreferencesBoolean(mthis, "ison", false)) {

			// Value 1 selects the "fman" folder and the female caption; any other value selects
			// "man".
			if (MainActivity.isManorWoman == 1) {

				aq.id(imageView).image("http://photo-host.example/pic/fman/" + json);

				showtxt.setText("不敢相信,你变成女的竟然是这样!");
			} else {

				aq.id(imageView).image("http://photo-host.example/pic/man/" + json);

				showtxt.setText("不敢相信,你变成男的竟然是这样!");
			}
		} else {
			if (MainActivity.isManorWoman == 1) {

				imageDownloader.downloadAsync("http://photo-host.example/"
						+ "pic/fman/" + json, imageView,
						new ImageDownloader.IdownloadAsyncCallBack() {

							@Override
							public void getCallBackImage(Bitmap bmp,
									ImageView imageView) {
								// ImageDownloader has already set the unblurred bitmap before
								// calling back, so this line replaces it with the blurred copy.
								imageView.setImageBitmap(Tools
										.blurImageAmeliorate(bmp));

							}
						});

				showtxt.setText("点击此处免费下载一款软件便可以看到你变成女生的样子哦!");
			} else {

				imageDownloader.downloadAsync("http://photo-host.example/"
						+ "pic/man/" + json, imageView,
						new ImageDownloader.IdownloadAsyncCallBack() {

							@Override
							public void getCallBackImage(Bitmap bmp,
									ImageView imageView) {
								imageView.setImageBitmap(Tools
										.blurImageAmeliorate(bmp));

							}
						});

				showtxt.setText("点击此处免费下载一款软件便可以看到你变成男生的样子哦!");
			}
			showtxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					geInstance.setListSkin("red");
					// Request code 0 brings control back to onActivityResult, which calls init
					// again.
					startActivityForResult(new Intent(mthis, DevFuns.class), 0);
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewActivity.this);
			builder.setMessage("已经出现结果!可惜您的积分为" + this.nowPoints
					+ "下载任意一款应用便可永久免费使用!");
			builder.setTitle("对不起");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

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
}
