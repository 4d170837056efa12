package com.dev.diy.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.DevInstallGetter;
import com.dev.diy.android.devutils.NetUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK's server addresses are blank, so its tests give the replies through ShadowNetUtils;
 * pictures come from a local HTTP server.
 */
public class SdkTestSupport {

	/** Answers NetUtils.postForm by the request's text; "Null", as NetUtils does, for the rest. */
	@Implements(NetUtils.class)
	public static class ShadowNetUtils {
		public static final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());
		public static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		public static String postForm(Context context, String name, String key, String value) {
			asked.add(name);
			String reply = replies.get(name);
			return reply == null ? "Null" : reply;
		}
	}

	/** Clears the SDK's process-wide state, which outlives a test in Robolectric's sandbox. */
	public static void reset() throws Exception {
		ShadowNetUtils.replies.clear();
		ShadowNetUtils.asked.clear();
		DevInstance.downService = null;
		AppConfig.downloadingPackages.clear();
		DevInstallGetter.packageReadyList.clear();
		Field popup = Class.forName("com.dev.diy.android.popup.PopupAdManager").getDeclaredField("instance");
		popup.setAccessible(true);
		popup.set(null, null);
	}

	/** Serves the given paths on 127.0.0.1; returns the base url. */
	public static String serve(final Map<String, byte[]> files) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = files.get(ex.getRequestURI().getPath());
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static byte[] png(int rgb, int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
