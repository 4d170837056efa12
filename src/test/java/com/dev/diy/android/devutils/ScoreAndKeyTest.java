package com.dev.diy.android.devutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dev.diy.android.devmain.DevInstance;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreAndKeyTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("spname", Context.MODE_PRIVATE);

	String read(File file) {
		return new String(FileUtil.getInstance().readBytes(file));
	}

	@Test
	public void scoreIsMirroredInTheFileAndRecoveredFromIt() {
		ScoreManager score = new ScoreManager(app);
		score.setScore(0);
		score.addScore(12);
		File file = new File(FileUtil.dataDir + "/android.yuanfenpaipaikan/devscore.dev");
		assertEquals("12", read(file));
		// preferences lost: the file's larger score comes back
		prefs.edit().clear().commit();
		assertEquals(12, score.getScore());
		score.addScore(-20);
		assertEquals(0, score.getScore());
		assertEquals("0", read(file));
		// with the score wall off, and not from an ad, nothing is added
		DevInstance.isDevOpenIntegralWallScore = false;
		try {
			score.addScore(5);
			assertEquals(0, score.getScore());
		} finally {
			DevInstance.isDevOpenIntegralWallScore = true;
		}
	}

	@Test
	public void keyIsKeptInStepBetweenPreferencesAndFile() throws Exception {
		Field instance = OnlyKeyManager.class.getDeclaredField("smInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		OnlyKeyManager keys = OnlyKeyManager.getInstance(app, null);
		File file = new File(Environment.getExternalStorageDirectory() + "/system/android/data/examplevendor/ini.dat");
		file.getParentFile().mkdirs();
		FileUtil.writeFile(file, "k1".getBytes());
		keys.syncKey();
		assertEquals("k1", prefs.getString("sharedonlyma", ""));
		file.delete();
		keys.syncKey();
		assertEquals("k1", read(file));
		prefs.edit().putString("sharedonlyma", "k2").commit();
		keys.syncKey();
		assertEquals("k2", read(file));
	}
}
