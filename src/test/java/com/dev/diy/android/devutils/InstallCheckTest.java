package com.dev.diy.android.devutils;

import static com.dev.diy.android.SdkTestSupport.ShadowNetUtils;
import static com.dev.diy.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dev.diy.android.SdkTestSupport;
import com.dev.diy.android.common.PendingInstall;
import com.welrerio.ge.service.DownService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetUtils.class, instrumentedPackages = "com.dev.diy.android.devutils")
public class InstallCheckTest {

	@Test
	public void didStartsDownloadNotificationAndInstaller() throws Exception {
		SdkTestSupport.reset();
		final Application app = RuntimeEnvironment.getApplication();
		// the service as the system binds it
		DownService service = Robolectric.buildService(DownService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class),
				service.onBind(null));
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/a.apk", Files.readAllBytes(new File("target/resources.ap_").toPath()));
		String link = SdkTestSupport.serve(files) + "a.apk";
		ShadowNetUtils.replies.put("appid=5&", "{\"status\":1,\"did\":77}");

		new AppInstallChecker(app, null, "A", "msg", link, "com.a", 5).execute(new Void[0]);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() == 1;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !DevInstallGetter.packageReadyList.isEmpty();
			}
		});
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("/download/77_A.apk"));
		PendingInstall pending = DevInstallGetter.packageReadyList.get(0);
		assertEquals(77, pending.getId());
		assertEquals("com.a", pending.getPackageName());
		assertEquals(0, shadowOf(nm).size());
	}
}
