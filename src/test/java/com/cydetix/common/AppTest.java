package com.cydetix.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import appserver.AppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app under Robolectric against the server stand-in, on content that each test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static File content;

	@Before
	public void startServer() throws Exception {
		if (content == null) {
			content = Files.createTempDirectory("content").toFile();
			AppServer.start(content, new java.net.URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
		}
		for (File f : content.listFiles()) f.delete();
		AppServer.received.clear();
		Config.appSettings = null;
		MainActivity.currentActivity = null;
	}

	/** Lets the app's queued background work (push registration) end inside its own test. */
	@After
	public void drain() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	static void write(String name, String json) throws Exception {
		Files.write(new File(content, name).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	/** Opens a page screen on the action, as a getPage action does. */
	static CartConnectActivity page(String action) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CartConnectActivity.class).putExtra("action", action.replace('\'', '"'));
		return Robolectric.buildActivity(CartConnectActivity.class, i).setup().get();
	}

	/** Sets the active network (null: offline) and gives the one before. */
	static NetworkInfo online(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return old;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds, while worker threads answer. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
