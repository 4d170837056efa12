package com.android.yuanfenpaipaikan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the chosen photo (MainActivity.myBitmap) with a moving scan line and a progress text,
 * then opens ImageViewActivity.
 */
public class ScanningActivity extends Activity {
	Handler handler = new Handler();
	TextView scan_text;
	int progress = 0;

	Runnable step = new Runnable() {
		@Override
		public void run() {
			scan_text.setText("正在扫描... " + progress + "%");
			if (progress < 100) {
				progress += 5;
				handler.postDelayed(this, 150);
			} else {
				startActivity(new Intent(ScanningActivity.this, ImageViewActivity.class));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanning);
		if (MainActivity.myBitmap != null)
			((ImageView) findViewById(R.id.scan_image)).setImageBitmap(MainActivity.myBitmap);
		scan_text = (TextView) findViewById(R.id.scan_text);

		TranslateAnimation move = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1);
		move.setDuration(1500);
		move.setRepeatCount(Animation.INFINITE);
		move.setRepeatMode(Animation.REVERSE);
		findViewById(R.id.scan_line).startAnimation(move);
		handler.post(step);
	}

	@Override
	protected void onDestroy() {
		// Leaving early (back) must not open the result.
		handler.removeCallbacks(step);
		super.onDestroy();
	}
}
