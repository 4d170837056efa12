package com.dev.diy.android;

import static com.dev.diy.android.SdkTestSupport.ShadowNetUtils;
import static com.dev.diy.android.SdkTestSupport.png;
import static com.dev.diy.android.SdkTestSupport.serve;
import static com.dev.diy.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.miniad.MiniAdFlipper;
import com.dev.diy.android.popup.PopupAdManager;
import com.dev.diy.android.popup.PopupAdTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowNetUtils replaces network calls made from com.dev.diy.android.devutils. That package must
 * be listed in instrumentedPackages for Robolectric to apply the shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetUtils.class, instrumentedPackages = "com.dev.diy.android.devutils")
public class AdsTest {
	Activity activity;
	String base;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/img.png", png(0xff9800, 30));
		files.put("/logo.png", png(0x3366cc, 8));
		// The logo is also served without an extension, for the ad whose logo URL has none.
		files.put("/logo", png(0x3366cc, 8));
		base = serve(files);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds one ad as JSON. appimage and logo point at the local server, so base must already be
	 * set by setUp.
	 */
	String ad(int appid) {
		return "{\"appid\":" + appid + ",\"title\":\"t" + appid + "\",\"linktype\":1,\"download\":\"http://down.mirror.example/"
				+ appid + ".apk\",\"packagename\":\"com.p" + appid + "\",\"appimage\":\"" + base + "img.png\",\"logo\":\""
				+ base + "logo.png\",\"recommend\":\"r" + appid + "\"}";
	}

	@Test
	public void popupShowsTheHeadAdClosesAndTapChecksInstall() throws Exception {
		// The reply holds two ads, 9 and 10.
		ShadowNetUtils.replies.put("", "{\"status\":1,\"data\":{\"1\":" + ad(9) + ",\"2\":" + ad(10) + "}}");
		// the first show fetches; a later one, once both ads are in, shows what was fetched
		DevInstance.getInstance().showPopGe(activity);
		// task is private, so it is read through reflection. The wait ends once both ads are
		// loaded.
		final Field task = PopupAdManager.class.getDeclaredField("task");
		task.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((PopupAdTask) task.get(PopupAdManager.getInstance(activity))).getCount() == 2;
			}
		});
		PopupAdManager.getInstance(activity).show(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The popup root is the first child of the content frame. Child 0 is the ad image and
		// child 1 closes the popup.
		ViewGroup popup = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((android.widget.ImageView) popup.getChildAt(0)).getDrawable());
		popup.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());

		// A tap on this second popup's image must lead to a request for appid=10.
		PopupAdManager.getInstance(activity).show(activity);
		dialog = ShadowDialog.getLatestDialog();
		popup = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		popup.getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		// The install check runs in the background, so the test waits for its request.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowNetUtils.asked.contains("appid=10&");
			}
		});
	}

	@Test
	public void miniAdBuildsARowPerAdAndOpensIt() throws Exception {
		// no ads yet: a tap on the shown flipper opens nothing
		final LinearLayout empty = new LinearLayout(activity);
		new MiniAdFlipper(activity, 0, 1, empty, Color.BLACK, Color.WHITE).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.getChildCount() == 1;
			}
		});
		empty.getChildAt(0).performClick();
		assertFalse(ShadowNetUtils.asked.toString().contains("appid="));

		// a logo that fails leaves its row without icon; one without extension still loads
		ShadowNetUtils.replies.put("offset=0&", "{\"status\":1,\"data\":{\"1\":" + ad(3).replace("logo.png", "gone.png")
				+ ",\"2\":" + ad(4).replace("logo.png", "logo") + "}}");
		LinearLayout parent = new LinearLayout(activity);
		new MiniAdFlipper(activity, 0, 1, parent, Color.BLACK, Color.WHITE).execute();
		final LinearLayout container = parent;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// There is one flipper, holding one row per ad.
				return container.getChildCount() == 1 && ((ViewGroup) container.getChildAt(0)).getChildCount() == 2;
			}
		});
		ViewFlipper flipper = (ViewFlipper) parent.getChildAt(0);
		// Ad 3's gone.png is not served, so its row has no icon. Ad 4's logo without an extension
		// still loads.
		assertNull(icon(flipper, 0));
		assertNotNull(icon(flipper, 1));
		// A tap opens the row being shown, which is ad 3.
		flipper.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowNetUtils.asked.contains("appid=3&");
			}
		});
		// A long press shows the version toast.
		flipper.performLongClick();
		assertEquals("version 1.0", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the left compound drawable of the row's first TextView, or null when none was set.
	 */
	static Object icon(ViewFlipper flipper, int row) {
		return ((TextView) ((ViewGroup) flipper.getChildAt(row)).getChildAt(0)).getCompoundDrawables()[0];
	}
}
