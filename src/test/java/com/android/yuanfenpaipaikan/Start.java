package com.android.yuanfenpaipaikan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import photohost.PhotoServer;

/**
 * Launcher, not a test: starts the stub photo server, opens MainActivity in Robolectric, prints
 * its views and saves target/screenshot-main.png.
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Nothing is asserted here. The run fails only if a step throws.
	 */
	@Test
	public void start() throws Exception {
		PhotoServer server = new PhotoServer().start();
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Waits until the start-up request is answered and its dialog has closed.
			AppJobsTest.waitFor(AppJobsTest.CLOSED);
			View root = a.getWindow().getDecorView();
			print(root, "");
			// createBitmap throws on a zero width or height, so this needs the decor view to be
			// laid out already.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The path is relative to the working directory, which under Maven is the module root.
			File png = new File("target/screenshot-main.png");
			FileOutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("asked: " + server.requests + "\nscreenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	static void print(View v, String indent) {
		// Views without an id report -1, so only positive ids are looked up by name.
		String id = v.getId() > 0 ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		// Depth-first, with each level indented two more spaces.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
