package com.cydetix.common;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;

import appserver.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void mainScreenFetchesCachesAndSetsUp() throws Exception {
		write("config.json", "{'tabColor':'#112233','orientation':1,'onOpen':[]}");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.toolbar != null);
		assertTrue(AppServer.received.get(0).contains("getConfig"));
		JSONObjectUtility cached = new JSONObjectUtility(Config.getPreference(main, Config.configFile, Config.configName));
		assertTrue(cached.getLong("cacheDate") > 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
		assertSame(main.toolbar, main.findViewById(R.id.tool_bar));
	}
}
