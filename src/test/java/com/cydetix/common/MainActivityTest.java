/*
 * Drives MainActivity under Robolectric against AppServer, which records every request body in
 * AppServer.received. Each test writes a config.json, builds the activity and runs the main looper
 * until a condition holds. It then checks requests counted by substring, stored preferences,
 * dialogs and views. Helpers build tab configs, seed push-registration preferences, and age the
 * loaded config by moving its cacheDate back so that a resume sees it as fresh or stale.
 */
package com.cydetix.common;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.view.View;

import appserver.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

	@Test
	public void mainScreenFetchesCachesAndSetsUp() throws Exception {
		write("config.json", "{'tabColor':'#112233','orientation':1,'onOpen':[]}");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.toolbar != null);
		assertTrue(AppServer.received.get(0).contains("getConfig"));
		// The fetched config is cached with a positive cacheDate, and the launch copy holds the
		// same text.
		JSONObjectUtility cached = new JSONObjectUtility(Config.getPreference(main, Config.configFile, Config.configName));
		assertTrue(cached.getLong("cacheDate") > 0);
		assertEquals(cached.data.toString(), Config.getPreference(main, Config.configFile, Config.configLaunchName));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
		assertSame(main.toolbar, main.findViewById(R.id.tool_bar));
	}

	@Test
	public void offlineAndFailedFetchDialogsRetry() throws Exception {
		// online returns the previous network so it can be restored before the retry.
		NetworkInfo net = online(null);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = dialog();
		assertEquals("No network connection", shadowOf(d).getTitle().toString());
		online(net);
		d.getButton(BUTTON_POSITIVE).performClick();
		// No config.json exists yet, so the fetch sent on Retry fails and an error dialog replaces
		// the first. The count of 1 shows the offline start sent nothing.
		waitFor(() -> dialog() != d);
		AlertDialog e = dialog();
		assertEquals(1, count("getConfig"));
		assertEquals("Unknown error. Please try again later.", shadowOf(e).getMessage().toString());
		assertEquals("Cancel", e.getButton(BUTTON_NEGATIVE).getText().toString());
		// With a config in place, Retry on the error dialog fetches again and succeeds.
		write("config.json", "{}");
		e.getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> main.toolbar != null);
		assertEquals(2, count("getConfig"));
	}

	@Test
	public void tabsOnePerItemAndTapShowsPage() throws Exception {
		tabs("", "a", "b", "c");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until every tab's fragment has loaded at least once.
		waitFor(() -> main.mFragments != null && main.mFragments.stream().allMatch(f -> ((BaseFragment) f).loadCount > 0));
		assertEquals(3, main.pager.getAdapter().getCount());
		assertEquals(3, main.tabs.tabStrip.getChildCount());
		assertEquals("A", main.toolbar.getTitle().toString());
		main.tabs.tabStrip.getChildAt(2).performClick();
		assertEquals(2, main.pager.getCurrentItem());
		assertEquals("C", main.toolbar.getTitle().toString());
		// tabColor paints the strip opaque. tabSelectedColor #445566 becomes 0x40445566 on the
		// selected tab, through setTabSelectedColor's alpha of 0x40.
		assertEquals(0xFF112233, ((ColorDrawable) main.tabs.getBackground()).getColor());
		assertEquals(0x40445566, ((ColorDrawable) main.tabs.tabStrip.getChildAt(2).getBackground()).getColor());
		assertEquals(View.VISIBLE, main.tabs.tabStrip.getChildAt(0).getVisibility());
	}

	@Test
	public void resumeRefetchesOnlyWhenStale() throws Exception {
		write("config.json", "{'refreshInterval':600,'v':1}");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = c.get();
		waitFor(() -> main.toolbar != null);
		write("config.json", "{'refreshInterval':600,'v':2}");
		// An age of 10 s is within the 600 s refreshInterval, so the first resume sends nothing.
		// 700 s is past it, so the second resume fetches, tagged "return":"resume".
		age(main, 10);
		c.pause().resume();
		age(main, 700);
		c.pause().resume();
		waitFor(() -> main.config.getInt("v") == 2);
		assertEquals(2, count("getConfig"));
		assertEquals(1, count("\"return\":\"resume\""));
		// The launch copy keeps v 1: a resume fetch replaces config but not configLaunch.
		assertEquals(1, new JSONObjectUtility(Config.getPreference(main, Config.configFile, Config.configLaunchName)).getInt("v"));
	}

	@Test
	public void pushOpenForcesRefetchSendingIdOnce() throws Exception {
		write("config.json", "{'refreshInterval':600}");
		// The intent's id extra is sent with the first fetch as return2.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("id", "p1")).setup();
		final MainActivity main = c.get();
		waitFor(() -> main.toolbar != null);
		age(main, 10);
		JSONObjectUtility first = main.config;
		c.pause().resume();
		// The config is fresh, yet a new intent with an id forces a fetch on the next resume; p1
		// is not sent a second time.
		c.newIntent(new Intent().putExtra("id", "p2"));
		c.pause().resume();
		waitFor(() -> main.config != first);
		assertEquals(2, count("getConfig"));
		assertEquals(1, count("\"return2\":\"p1\""));
		assertEquals(1, count("\"return2\":\"p2\""));
		assertEquals(1, count("\"return\":\"resume\""));
	}

	@Test
	public void registersPushIdWhenServerHasNone() throws Exception {
		write("config.json", "{'pushID':''}");
		// A stored id "old", valid for another minute; the server's empty pushID makes the app
		// register anyway.
		final SharedPreferences p = store(1, System.currentTimeMillis() + 60000);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !p.getString("registration_id", "old").equals("old"));
		String id = p.getString("registration_id", "");
		assertEquals(1, count("{\"action\":\"registerPushNotification\",\"return\":\"" + id + "\"}"));
		assertEquals(1, p.getInt("appVersion", 0));
		// Registration stores version 1 and an expiry a week ahead; the check allows a minute of
		// slack.
		long week = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L;
		assertEquals(week, p.getLong("onServerExpirationTimeMs", 0), 60000);
	}

	@Test
	public void storedIdSkipsRegistrationUnlessExpiredOrOtherVersion() throws Exception {
		write("config.json", "{'pushID':'x'}");
		long now = System.currentTimeMillis();
		// With the server holding pushID 'x', a valid stored id of the same version sends no
		// registration, while an expired id or another app version sends one.
		assertEquals(0, registrations(1, now + 60000));
		assertEquals(1, registrations(1, now - 1000));
		assertEquals(1, registrations(2, now + 60000));
	}

	@Test
	public void refreshTabReloadsTabAndRestartRefetches() throws Exception {
		tabs("'refreshInterval':600,", "a", "b");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> count("\"id\":\"b\"") == 1);
		// refreshTab reloads only tab b, so a's request count stays at 1.
		main.runAction(action("{'action':'refreshTab','p2':'B'}"), null);
		waitFor(() -> count("\"id\":\"b\"") == 2);
		assertEquals(1, count("\"id\":\"a\""));
		age(main, 10);
		Object tabs = main.mFragments;
		// restart fetches the config again although it is fresh, and it builds a new tab list.
		main.runAction(action("{'action':'restart'}"), null);
		waitFor(() -> main.mFragments != tabs);
		assertEquals(2, count("getConfig"));
	}

	@Test
	public void dialogTextsAreTranslated() throws Exception {
		// The cached config is read before any fetch, so even the offline dialog is translated.
		Config.setPreference(RuntimeEnvironment.getApplication(), Config.configFile, Config.configName,
				"{\"translations\":{\"No network connection\":\"Hors ligne\",\"Retry\":\"Encore\",\"Cancel\":\"Non\",\"Unknown error. Please try again later.\":\"Erreur\"}}");
		NetworkInfo net = online(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog d = dialog();
		assertEquals("Hors ligne", shadowOf(d).getTitle().toString());
		assertEquals("Encore", d.getButton(BUTTON_POSITIVE).getText().toString());
		online(net);
		d.getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> dialog() != d);
		AlertDialog e = dialog();
		assertEquals("Erreur", shadowOf(e).getMessage().toString());
		assertEquals("Non", e.getButton(BUTTON_NEGATIVE).getText().toString());
	}

	/**
	 * Clears the request log, seeds the stored version and expiry, forces a stale resume fetch,
	 * and counts the registrations sent.
	 */
	int registrations(int version, long expiry) throws Exception {
		AppServer.received.clear();
		store(version, expiry);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> c.get().toolbar != null);
		JSONObjectUtility first = c.get().config;
		age(c.get(), 700);
		c.pause().resume();
		waitFor(() -> c.get().config != first);
		return count("registerPushNotification");
	}

	static SharedPreferences store(int version, long expiry) {
		// The app's push preferences live in a file named MainActivity.
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
		p.edit().putString("registration_id", "old").putInt("appVersion", version).putLong("onServerExpirationTimeMs", expiry).commit();
		return p;
	}

	/**
	 * Writes one item per name, with the header and title uppercased, "<name>.png" as the icon and
	 * a catalog action whose id is the name, plus an empty JSON file per name. extra is spliced in
	 * before tabColor, so it must end with a comma.
	 */
	static void tabs(String extra, String... names) throws Exception {
		StringBuilder items = new StringBuilder();
		for (String n : names) {
			String t = n.toUpperCase();
			items.append(items.length() > 0 ? "," : "").append("{'name':'" + n + "','header':{'text':'" + t
					+ "'},'img':{'url':'" + n + ".png'},'actions':[{'mode':10,'id':'" + n + "','title':'" + t + "'}]}");
			write(n + ".json", "{}");
		}
		write("config.json", "{" + extra + "'tabColor':'#112233','tabSelectedColor':'#445566','onOpen':[{'action':'setupTab','p':{'items':[" + items + "]}}]}");
	}

	static void age(MainActivity main, long seconds) throws Exception {
		// cacheDate is in seconds since the epoch, so an age of 700 sets it 700 s in the past.
		main.config.data.put("cacheDate", System.currentTimeMillis() / 1000 - seconds);
	}

	static JSONObjectUtility action(String json) {
		return new JSONObjectUtility(json.replace('\'', '"'));
	}

	static int count(String part) {
		// Counts requests whose body contains the text, not the number of times it occurs.
		return (int) AppServer.received.stream().filter(b -> b.contains(part)).count();
	}
}
