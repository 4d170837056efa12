package com.dev.diy.android.devfun;

import static com.dev.diy.android.SdkTestSupport.ShadowNetUtils;
import static com.dev.diy.android.SdkTestSupport.png;
import static com.dev.diy.android.SdkTestSupport.serve;
import static com.dev.diy.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.dev.diy.android.SdkTestSupport;
import com.dev.diy.android.common.PendingInstall;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.DevInstallGetter;
import com.dev.diy.android.devutils.ScoreManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNetUtils.class, instrumentedPackages = "com.dev.diy.android.devutils")
public class AppWallTest {
	DevFuns wall;

	static String app(int install, int appid, String pkg, String logo) {
		return "{\"install\":" + install + ",\"appid\":" + appid + ",\"download\":\"http://down.mirror.example/" + pkg
				+ ".apk\",\"title\":\"" + pkg + "\",\"recommend\":\"r\",\"sendtype\":\"下载\",\"egg\":10,\"packagename\":\""
				+ pkg + "\",\"logo\":\"" + logo + "\"}";
	}

	@Before
	public void openWall() throws Exception {
		SdkTestSupport.reset();
		// the score file outlives a test
		new ScoreManager(org.robolectric.RuntimeEnvironment.getApplication()).setScore(0);
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/logo.png", png(0x3366cc, 8));
		String logo = serve(files) + "logo.png";
		// com.c is on the device: the scan marks it installed though the server says 0
		ComponentName c = new ComponentName("com.c", "com.c.Main");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, launcher);
		ShadowNetUtils.replies.put("page=0&", "{\"status\":1,\"data\":{\"1\":" + app(0, 5, "com.a", logo) + ",\"2\":"
				+ app(1, 6, "com.b", logo + ".404") + ",\"3\":" + app(0, 7, "com.c", logo) + "}}");
		DevInstance.getInstance().setListSkin("red");
		// created, not laid out: the adapter sets the score text on every bind, which relayouts
		wall = Robolectric.buildActivity(DevFuns.class).create().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wall.listView.getAdapter() != null && wall.adapter.getCount() == 3
						&& wall.adapter.getApp(0).getIcon() != null && wall.adapter.getApp(2).getIcon() != null;
			}
		});
	}

	String label(int i) {
		return ((TextView) ((android.view.ViewGroup) wall.adapter.getView(i, null, wall.listView)).findViewById(90908))
				.getText().toString();
	}

	@Test
	public void showsSkinnedListAndOpensOrChecksApps() throws Exception {
		BitmapDrawable head = (BitmapDrawable) wall.findViewById(90900).getBackground();
		int red = head.getBitmap().getPixel(0, 0);
		assertTrue(android.graphics.Color.red(red) > 200 && android.graphics.Color.green(red) < 80);
		assertEquals("0", wall.scoreView.getText().toString());
		// uninstalled apps go first, with the reward; installed ones after
		assertEquals("com.a", wall.adapter.getApp(0).getPackageName());
		assertEquals("下载送10金币", label(0));
		assertEquals("已安装", label(1));
		assertEquals("已安装", label(2));
		// com.b's logo didn't load: its row, reusing com.a's, shows the default icon
		android.view.View row = wall.adapter.getView(0, null, wall.listView);
		wall.adapter.getView(1, row, wall.listView);
		assertEquals(android.R.drawable.sym_def_app_icon,
				shadowOf(((android.widget.ImageView) row.findViewById(90907)).getDrawable()).getCreatedFromResId());

		// an installed row launches the app
		android.view.View rowC = wall.adapter.getView(2, null, wall.listView);
		rowC.findViewById(90906).performClick();
		assertEquals("com.c", shadowOf(wall).getNextStartedActivity().getComponent().getPackageName());

		// another row starts the install check; the server says it was installed before
		ShadowNetUtils.replies.put("appid=5&", "{\"status\":0}");
		((Button) wall.adapter.getView(0, null, wall.listView).findViewById(90908)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "此设备已安装过此应用".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		wall.findViewById(90901).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void installRewardAddsScoreAndMarksTheApp() throws Exception {
		DevInstallGetter.packageReadyList.add(new PendingInstall(77, "com.a"));
		ShadowNetUtils.replies.put("did=77&do=1&", "{\"status\":1,\"egg\":10}");
		final ScoreManager score = new ScoreManager(wall);
		score.setScoreParam(1.5f);
		// as the system delivers PACKAGE_ADDED to the manifest's receiver
		new DevInstallGetter().onReceive(wall.getApplicationContext(),
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.a")));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wall.adapter.getApp(0).isInstalled();
			}
		});
		assertEquals(15, score.getScore());
		assertEquals("15", wall.scoreView.getText().toString());
		assertEquals("已安装", label(0));
		assertTrue(DevInstallGetter.packageReadyList.isEmpty());
	}
}
