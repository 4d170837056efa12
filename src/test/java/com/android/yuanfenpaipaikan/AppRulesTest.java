package com.android.yuanfenpaipaikan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import photohost.PhotoServer;

/** The rules the jobs rest on: the image cache's order and pruning, and the blur. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRulesTest {
	Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Reports freeBlocks free out of 100000 total blocks on mounted external storage. The image
	 * cache decides whether to prune from these figures.
	 */
	void space(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
	}

	@Test
	public void downloaderReadsMemoryThenDiskThenNetwork() throws Exception {
		final PhotoServer server = new PhotoServer().start();
		try {
			space(100000);
			String net = "http://photo-host.example/pic/man/cyan.png";
			String disk = "http://photo-host.example/pic/man/kept.png";
			String dir = Tools.getSysPath(ctx) + "order/";
			// kept.png is already on disk, so only cyan.png should be fetched from the network.
			Tools.saveBitmap(ctx, dir, Tools.getFileName(disk), Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
			ImageDownloader dl = new ImageDownloader(ctx, "order/");
			final ImageView a = new ImageView(ctx), b = new ImageView(ctx), c = new ImageView(ctx);
			dl.downloadAsync(net, a);
			dl.downloadAsync(disk, c);
			AppJobsTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return AppJobsTest.shown(a) != null && AppJobsTest.shown(c) != null;
				}
			});
			// Exactly one request was made: the disk hit did not ask the server.
			assertEquals(Arrays.asList("/pic/man/cyan.png"), server.requests);
			assertEquals(96, AppJobsTest.shown(a).getWidth());
			assertEquals(5, AppJobsTest.shown(c).getWidth());
			// Deleting the disk copy makes the next hit possible only from memory.
			assertTrue(new File(dir, Tools.getFileName(net)).delete());

			// memory, at once and with nothing asked
			dl.downloadAsync(net, b);
			// No waitFor here: a memory hit must set the bitmap synchronously.
			assertEquals(96, AppJobsTest.shown(b).getWidth());
			assertEquals(1, server.requests.size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void imageFilePrunesOldestWhenSpaceIsLow() throws Exception {
		File dir = new File(ctx.getCacheDir(), "prune");
		dir.mkdirs();
		for (int i = 0; i < 10; i++) {
			File f = new File(dir, "f" + i);
			new FileOutputStream(f).close();
			// Modification times ascend, so f0 is the oldest file.
			f.setLastModified(1000000000000L + i * 1000L);
		}
		space(100000);
		// With ample space the constructor deletes nothing.
		new ImageFile(dir.getPath());
		assertEquals(10, dir.list().length);

		// With little space, half the files go, oldest first: f0 to f4.
		space(10);
		new ImageFile(dir.getPath());
		String[] left = dir.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "f5", "f6", "f7", "f8", "f9" }, left);
	}

	@Test
	public void blurMixesNeighbouringPixels() {
		Bitmap half = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		half.eraseColor(Color.WHITE);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 32; y++)
				half.setPixel(x, y, Color.RED);
		Bitmap blur = Tools.blurImageAmeliorate(half);
		// The size is unchanged. Pixels far from the edge keep their color, the two boundary
		// columns mix and differ, and the source bitmap is left untouched.
		assertEquals(32, blur.getWidth());
		assertEquals(Color.RED, blur.getPixel(0, 16));
		assertEquals(Color.WHITE, blur.getPixel(31, 16));
		int edge = Color.green(blur.getPixel(15, 16));
		assertTrue(edge > 0 && edge < 255);
		assertNotEquals(blur.getPixel(15, 16), blur.getPixel(16, 16));
		assertEquals(Color.RED, half.getPixel(15, 16));
	}
}
