package com.android.yuanfenpaipaikan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.diy.android.devfun.DevFuns;
import com.dev.diy.android.devutils.ScoreManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import photohost.PhotoServer;

/** Jobs 1-7 of the app against the stub photo server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
	/**
	 * Tests that need no stub leave this null. Any server still running is stopped after each
	 * test.
	 */
	PhotoServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Idles the main looper until done answers true (10 s at most). */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 rounds with 20 ms sleeps give the 10 s limit. Background work runs during each
		// sleep, and its posted results run at idle.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * True once the latest dialog, such as the start-up progress dialog, is no longer showing. It
	 * fails if no dialog was ever shown.
	 */
	static final Callable<Boolean> CLOSED = new Callable<Boolean>() {
		public Boolean call() {
			return !ShadowDialog.getLatestDialog().isShowing();
		}
	};

	/** The bitmap an ImageView shows, or null. */
	static Bitmap shown(ImageView iv) {
		// Also returns null for drawables that are not bitmaps.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}

	/** The stub's pictures have only channels of 0 or 255; a blur mixes them. */
	static boolean sharp(Bitmap b) {
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				for (int s = 0; s < 24; s += 8) {
					// s takes the values 0, 8 and 16, checking blue, green and red. Alpha is not
					// checked.
					int c = (b.getPixel(x, y) >> s) & 0xff;
					if (c != 0 && c != 255)
						return false;
				}
		return true;
	}

	/**
	 * Counts how often the stub received exactly this path and query.
	 */
	int asked(String request) {
		int n = 0;
		for (String r : server.requests.toArray(new String[0]))
			n += r.equals(request) ? 1 : 0;
		return n;
	}

	String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns the class name for explicit intents, the action for implicit ones, and null when
		// nothing was started. Each call consumes one started intent.
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	@Test
	public void startStoresIsonOnceAndAsksNoMore() throws Exception {
		// a reply that is not a number stores nothing, and the screen stays
		server = new PhotoServer() {
			public void handle(HttpExchange ex) {
				try {
					// 3 is the exact byte length of "yes".
					ex.sendResponseHeaders(200, 3);
					ex.getResponseBody().write("yes".getBytes());
				} catch (java.io.IOException e) {
				}
				ex.close();
			}
		}.start();
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(CLOSED);
		assertFalse(Tools.readPreferencesBoolean(b, "ison", false));
		assertFalse(b.isFinishing());
		// Stopped before a second stub is started. The field is then replaced, and @After stops
		// the new one.
		server.stop();

		server = new PhotoServer("mumayi").start();
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(((CheckBox) a.findViewById(R.id.man)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.women)).isChecked());
		assertNotNull(((ImageView) a.findViewById(R.id.left_up_but)).getDrawable());
		// Checked before waiting, while the start-up dialog is still showing.
		assertEquals("正在获取积分", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor(CLOSED);
		assertTrue(Tools.readPreferencesBoolean(a, "ison", false));

		// A third start after ison is stored must not ask appcheck again. The sleep and idle give
		// any such request time to arrive.
		Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, asked("/appcheck.php?appname=mumayi"));
	}

	@Test
	public void genderBoxesUncheckEachOther() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		CheckBox man = (CheckBox) a.findViewById(R.id.man), woman = (CheckBox) a.findViewById(R.id.women);
		// The boxes exclude each other and also set the static MainActivity.isManorWoman: 2 for
		// women, 1 for man.
		woman.performClick();
		assertTrue(woman.isChecked());
		assertFalse(man.isChecked());
		// isManorWoman is static and keeps its value into later tests, so tests that depend on it
		// set it themselves.
		assertEquals(2, MainActivity.isManorWoman);
		man.performClick();
		assertTrue(man.isChecked());
		assertFalse(woman.isChecked());
		assertEquals(1, MainActivity.isManorWoman);
	}

	@Test
	public void photoButtonGatesOnPoints() throws Exception {
		// no photo server: the start gets no reply and shows no popup, yet 确认 opens the wall
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		waitFor(CLOSED);
		assertFalse(Tools.readPreferencesBoolean(a, "ison", false));
		a.findViewById(R.id.left_up_but).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("对不起", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DevFuns.class.getName(), started(a));
		assertEquals("red", DevFuns.theme);

		// points earned elsewhere count once the screen starts again
		c.pause().stop();
		new ScoreManager(a).setScore(10);
		c.restart().resume();
		a.findViewById(R.id.left_up_but).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("选择照片", choice.getTitle());
		choice.clickOnItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(a));
		choice.clickOnItem(1);
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", album.getType());
	}

	@Test
	public void pickedPhotoOpensScanningAndIsUploaded() throws Exception {
		server = new PhotoServer().start();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		File f = new File(a.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(f);
		// The pick is a real PNG file, so decoding yields a bitmap 40 pixels wide.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		a.albumGet();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// Delivers the result as if the album had returned this file's URI.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));

		assertEquals(40, a.b.getWidth());
		// The picked photo is kept as RGB_565 in the static myBitmap, which ScanningActivity
		// shows.
		assertEquals(Bitmap.Config.RGB_565, MainActivity.myBitmap.getConfig());
		assertEquals(ScanningActivity.class.getName(), started(a));
		// The upload runs in the background, so the test waits until the stub has recorded exactly
		// one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.uploads.size() == 1;
			}
		});
		assertTrue(server.uploads.get(0).length() > 0);
	}

	@Test
	public void scanningShowsPhotoThenOpensResult() {
		// ScanningActivity shows the static myBitmap, so it must be set before the activity is
		// built.
		MainActivity.myBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565);
		ScanningActivity a = Robolectric.buildActivity(ScanningActivity.class).setup().get();
		assertEquals(MainActivity.myBitmap, shown((ImageView) a.findViewById(R.id.scan_image)));
		assertTrue(((TextView) a.findViewById(R.id.scan_text)).getText().toString().startsWith("正在扫描"));
		assertNull(started(a));
		// Within 5 s of looper time, the result screen starts and the scanner finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(ImageViewActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void resultIsBlurredWithoutPointsAndClearAfterTheWall() throws Exception {
		server = new PhotoServer().start();
		// Chooses man, so the picture request below carries isManorWoman=1.
		MainActivity.isManorWoman = 1;
		ActivityController<ImageViewActivity> c = Robolectric.buildActivity(ImageViewActivity.class).setup();
		final ImageViewActivity a = c.get();
		Callable<Boolean> loaded = new Callable<Boolean>() {
			public Boolean call() {
				// Waits for a bitmap 96 pixels wide, the width of the stub's pictures, as also
				// asserted in AppRulesTest.
				return a.imageView != null && shown(a.imageView) != null && shown(a.imageView).getWidth() == 96;
			}
		};
		waitFor(loaded);
		assertEquals(1, asked("/randpic.php?isManorWoman=1"));
		// Without points the picture is blurred, so some channels fall between 0 and 255.
		assertFalse(sharp(shown(a.imageView)));
		assertTrue(a.showtxt.getText().toString().startsWith("点击此处"));
		assertEquals("对不起", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		a.showtxt.performClick();
		IntentForResult wall = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DevFuns.class.getName(), wall.intent.getComponent().getClassName());
		// This follows the real return from the wall: stopped while the wall is up, points saved,
		// then restart, the result delivered, and resume.
		c.pause().stop();
		new ScoreManager(a).setScore(10);
		c.restart();
		shadowOf(a).receiveResult(wall.intent, Activity.RESULT_CANCELED, null);
		c.resume();
		waitFor(loaded);
		assertTrue(sharp(shown(a.imageView)));
		assertEquals("不敢相信,你变成女的竟然是这样!", a.showtxt.getText().toString());
	}

	@Test
	public void backOnMainScreenCloses() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Back on the main screen finishes the activity directly, with no confirm dialog.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}
}
