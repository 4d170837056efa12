package com.android.yuanfenpaipaikan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes a photo with the camera or picks one from the album, decodes it into b and posts it to
 * the upload url. The server's reply goes to doSubmit.
 */
public class BaseCamera extends BaseActivity {
	public static final int CAMERA = 1;
	public static final int ALBUM = 2;
	/** 选中的照片 */
	public Bitmap b;
	private String uploadUrl;

	public void setUploadUrl(String url) {
		uploadUrl = url;
	}

	public void cameraGet() {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA);
	}

	public void albumGet() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null
				|| (requestCode != CAMERA && requestCode != ALBUM))
			return;
		Bitmap bmp = null;
		try {
			// The album gives a uri; the camera without EXTRA_OUTPUT gives a thumbnail in "data".
			if (data.getData() != null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} else if (data.getExtras() != null) {
				bmp = (Bitmap) data.getExtras().get("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bmp == null)
			return;
		b = bmp;
		selPicCallback();
		upload(requestCode);
	}

	private void upload(final int requestCode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] body = out.toByteArray();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "image/jpeg");
					OutputStream os = conn.getOutputStream();
					os.write(body);
					os.close();
					return Tools.readText(conn);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				doSubmit(requestCode, result);
			}
		}.execute();
	}

	/** 照片已选好, b holds it */
	public void selPicCallback() {
	}

	/** result is the server's reply, null when the upload failed */
	protected void doSubmit(int requestCode, String result) {
		submitFinishCallback(requestCode);
	}

	public void submitFinishCallback(int requestCode) {
	}
}
