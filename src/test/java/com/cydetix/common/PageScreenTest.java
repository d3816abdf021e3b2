/*
 * Robolectric tests that launch CartConnectActivity from a JSON action through the inherited page
 * helper, then check the fragment, views, menu items and started intents it produces. start and
 * tick are the only ways these tests advance the main looper: tick moves the virtual clock in 50
 * ms steps while sleeping briefly in real time between steps. started drains the activity's queue
 * of started intents, so each call counts only what was launched since the previous call. Tests
 * that reach the server first put files in place with write, then poll with waitFor or inspect
 * AppServer.received, the POST bodies recorded in order.
 */
package com.cydetix.common;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PageScreenTest extends AppTest {

	/**
	 * The condition is always true, so start idles exactly four 50 ms steps (200 ms of virtual
	 * time) and sleeps 60 ms in real time, three sleeps before the fourth check returns.
	 */
	static CartConnectActivity start(String json) {
		CartConnectActivity a = page(json);
		tick(() -> true);
		return a;
	}

	/** Idles while moving the clock, so layouts, menus and Picasso's results arrive. */
	static void tick(Callable<Boolean> c) {
		try {
			// The loop gives up after 200 steps, which is 10 s of virtual time and about 4 s of
			// real sleep, then throws the timeout error.
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				// The condition is not checked until the fourth step, so even a condition that is
				// already true lets layout and posted work run first. An exception from the
				// condition is wrapped and rethrown, but a failed assertion inside it is an Error,
				// so it escapes unwrapped.
				if (i > 2 && c.call()) return;
				// The real-time pause gives background threads a chance to post their results
				// before the next idle step.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Writes fixed image bytes, decoded from Base64, under the inherited content folder, so that
	 * image URLs in the page JSON resolve to a real file.
	 */
	static void png(String name) throws Exception {
		Files.write(new File(content, name).toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="));
	}

	static String title(CartConnectActivity a) {
		CharSequence t = a.getSupportActionBar().getTitle();
		return t == null ? null : t.toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int vis(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	/** Counts (and drains) the page screens started whose action holds the given id. */
	static int started(CartConnectActivity a, String id) {
		int n = 0;
		// Every queued intent is consumed, including intents for other classes, which are dropped
		// without being counted. The id test is a substring match on the compact form "id":"x",
		// with no whitespace around the colon.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(CartConnectActivity.class.getName())
					&& i.getStringExtra("action").contains("\"id\":\"" + id + "\"")) n++;
		return n;
	}

	static ListView list(CartConnectActivity a, int id) {
		return (ListView) a.findViewById(id);
	}

	@Test
	public void pageScreenShowsFragmentTitleAndBack() {
		// Mode 20 is expected to host a WallFragment. Clicking every ImageButton in the toolbar
		// reaches the navigation (back) button and must finish the activity.
		CartConnectActivity a = start("{'mode':20,'title':'T','p2':'inline','p':{}}");
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof WallFragment);
		assertEquals("T", title(a));
		assertNotNull(a.toolbar.getNavigationIcon());
		for (int i = 0; i < a.toolbar.getChildCount(); i++)
			if (a.toolbar.getChildAt(i) instanceof ImageButton) a.toolbar.getChildAt(i).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void catalogListRowsTapsStyleAndScroll() {
		// The rows are a type 1 button, a plain item, a type 3 loader, and nine spacers with 60 px
		// padding above and below. The spacers make the list tall enough to scroll to position 5
		// later in the test.
		CartConnectActivity a = start("{'mode':10,'p2':'inline','p':{'backgroundColor':'#00ff00','dividerColor':'#0000ff',"
				+ "'dividerHeight':3,'items':[{'type':1,'header':{'text':'Btn'},'actions':[{'action':'getPage','id':'b'}]},"
				+ "{'header':{'text':'H'},'description':{'text':'D'},'img':{'url':'i.png'},'actions':[{'action':'getPage','id':'x'}]},"
				+ "{'type':3,'actions':[{'action':'getPage','id':'L'}]}" + ",{'padding':[0,60,0,60]}".repeat(9) + "]}}");
		ListView l = list(a, R.id.catalog_list);
		// The loader row fires its getPage action as soon as it is shown, so one "L" page is
		// counted right after start.
		assertEquals(1, started(a, "L"));
		Button b = (Button) l.getChildAt(0);
		assertEquals("Btn", b.getText().toString());
		b.performClick();
		assertEquals(1, started(a, "b"));
		View item = l.getChildAt(1);
		assertEquals("H", text(item, R.id.customButtonText));
		assertEquals("D", text(item, R.id.description));
		assertEquals(View.VISIBLE, vis(item, R.id.customButtonImage));
		assertEquals(View.GONE, vis(item, R.id.btnEdit));
		item.performClick();
		assertEquals(1, started(a, "x"));
		assertTrue(((ViewGroup) l.getChildAt(2)).getChildAt(0) instanceof ProgressBar);
		// A freshly inflated view for position 2, not just the one on screen, must also be a
		// loader.
		assertTrue(((ViewGroup) l.getAdapter().getView(2, null, l)).getChildAt(0) instanceof ProgressBar);
		assertEquals(Color.BLUE, ((ColorDrawable) l.getDivider()).getColor());
		assertEquals(3, l.getDividerHeight());
		assertEquals(Color.GREEN, ((ColorDrawable) ((View) l.getParent()).getBackground()).getColor());
		CatalogFragment f = (CatalogFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
		// After the refresh, the loader's action must not fire again.
		f.refreshInBackground();
		tick(() -> l.getChildCount() > 0);
		assertEquals(0, started(a, "L"));
		// The top padding and selection put row 5 slightly below the list's top edge. The recorded
		// pixel offset then checks that a refresh keeps both the first visible position and its
		// exact offset.
		l.setPadding(0, 40, 0, 0);
		l.setSelection(5);
		tick(() -> l.getFirstVisiblePosition() == 5);
		int top = l.getChildAt(0).getTop();
		f.refreshInBackground();
		tick(() -> l.getChildCount() > 0);
		assertEquals(5, l.getFirstVisiblePosition());
		assertEquals(top, l.getChildAt(0).getTop());
	}

	@Test
	public void catalogGridItemsPerRowFromDpWidthAndSidePadding() {
		// At hdpi (density 1.5), 360 dp is 540 px across.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-hdpi");
		// The expected layout is three cells per row: 100 dp of width plus 10 dp on each side is
		// 120 dp, and 360 / 120 = 3. The seven items (six cards and a loader) then fill ceil(7 /
		// 3) = 3 rows.
		CartConnectActivity a = start("{'mode':10,'p2':'inline','p':{'listType':'grid','items':[{'width':100,'padding':[10,40,10,40],"
				+ "'header':{'text':'G0'},'actions':[{'action':'getPage','id':'g'}]}" + ",{'header':{'text':'G'}}".repeat(5)
				+ ",{'type':3,'actions':[{'action':'getPage','id':'L'}]}]}}");
		ListView l = list(a, R.id.catalog_list);
		assertEquals(3, l.getAdapter().getCount());
		ViewGroup first = (ViewGroup) l.getChildAt(0), last = (ViewGroup) l.getChildAt(2);
		assertEquals(3, first.getChildCount());
		assertEquals("G0", text(first.getChildAt(0), R.id.customButtonText));
		assertEquals(1, started(a, "L"));
		first.getChildAt(0).performClick();
		assertEquals(1, started(a, "g"));
		assertEquals(3, last.getChildCount());
		// The last row holds the loader in its first cell and pads the other two cells with bare
		// View fillers.
		assertTrue(((ViewGroup) last.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
		for (int i = 1; i < 3; i++) assertEquals(View.class, last.getChildAt(i).getClass());
		// Each cell is 540 px / 3 = 180 px wide, fillers included.
		for (int i = 0; i < 3; i++) assertEquals(180, last.getChildAt(i).getWidth());
		// Rebinding the last row through its recycled view must still leave the loader in place.
		l.getAdapter().getView(2, last, l);
		assertTrue(((ViewGroup) last.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
	}

	@Test
	public void productListRowsAndLoader() {
		CartConnectActivity a = start("{'mode':10,'p2':'inline','p':{'listType':'product','items':[{'img':{'url':'p.png'},"
				+ "'icon':{'url':'c.png'},'tag':{'url':'t.png'},'header':{'text':'T'},'description':{'text':'D'},"
				+ "'price':{'text':'$1'},'originalPrice':{'text':'$2'}},{'type':3,'actions':[{'action':'getPage','id':'L'}]}]}}");
		ListView l = list(a, R.id.catalog_list);
		View r = l.getChildAt(0);
		assertEquals("T D $1 $2", text(r, R.id.title) + " " + text(r, R.id.description) + " " + text(r, R.id.price) + " "
				+ text(r, R.id.originalPrice));
		// The image, add-to-cart and tag views all show because the item supplies img, icon and
		// tag URLs.
		for (int id : new int[] {R.id.customButtonImage, R.id.btnAddToCart, R.id.imgTag}) assertEquals(View.VISIBLE, vis(r, id));
		ViewGroup loader = (ViewGroup) l.getChildAt(1);
		assertTrue(loader.getChildAt(loader.getChildCount() - 1) instanceof ProgressBar);
		loader = (ViewGroup) l.getAdapter().getView(1, null, l);
		assertTrue(loader.getChildAt(loader.getChildCount() - 1) instanceof ProgressBar);
		assertEquals(1, started(a, "L"));
	}

	@Test
	public void wallPostsCardDateImageLinksFooter() throws Exception {
		// The image file is written before the page starts so that loading the logo can succeed.
		png("w.png");
		CartConnectActivity a = start("{'mode':20,'p2':'inline','p':{'posts':[{'type':1,'backgroundColor':'#ff0000',"
				+ "'timestamp':1500000000,'imgMain':{'url':'w.png'},'message':{'text':'see http://a.com'},'share':{'text':'S'}},"
				+ "{'type':0,'backgroundColor':'#ff0000'}]}}");
		ListView l = list(a, R.id.listView);
		View r0 = l.getChildAt(0), r1 = l.getChildAt(1);
		ShapeDrawable card = (ShapeDrawable) r0.findViewById(R.id.listItem).getBackground();
		assertTrue(card.getShape() instanceof RoundRectShape);
		assertEquals(Color.RED, card.getPaint().getColor());
		// The timestamp is in seconds and is multiplied by 1000 here. The expected string is built
		// with the same pattern, default locale and time zone, so the check holds in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd EEEE h:mm aaa").format(new Date(1500000000000L)), text(r0, R.id.lblDate));
		// The URL in the message text must become exactly one link span.
		assertEquals(1, ((TextView) r0.findViewById(R.id.lblTitle)).getUrls().length);
		assertEquals(View.VISIBLE, vis(r0, R.id.layoutFooter));
		assertEquals("S", text(r0, R.id.lblFooter));
		tick(() -> ((ImageView) r0.findViewById(R.id.logo)).getDrawable() != null);
		// A type 0 post must hide the date, logo, header and footer even though it has a
		// background colour.
		for (int id : new int[] {R.id.lblDate, R.id.logo, R.id.layoutHeader, R.id.layoutFooter}) assertEquals(View.GONE, vis(r1, id));
	}

	@Test
	public void pageDataFromServerWithClientReturnTitleActionsAndCache() throws Exception {
		// With p2 'client', the test expects the page to fetch the p URL and post its body back as
		// "return", alongside the id 'c' that selects c.json.
		write("pg.html", "hello");
		write("c.json", "{'title':'Srv','cache':60,'actions':[{'action':'getPage','id':'z'}]}");
		String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "pg.html";
		CartConnectActivity a = start("{'mode':10,'id':'c','p2':'client','p':'" + url + "'}");
		waitFor(() -> "Srv".equals(title(a)));
		assertTrue(AppServer.received.get(0).contains("\"return\":\"hello\""));
		assertEquals(1, started(a, "z"));
		// Because the response carries a cache of 60, an entry keyed by the id is stored with a
		// cacheDate added.
		assertTrue(Config.getPreference(a, Config.CacheFile, "c").contains("cacheDate"));
	}

	@Test
	public void cacheFreshSkipsServerStalePostsMinusOneSkipsCache() throws Exception {
		// The stored entries are written as strict JSON, with single quotes turned into double
		// quotes. cacheDate is in seconds, like now.
		long now = System.currentTimeMillis() / 1000;
		String cached = "{'title':'Cached','cache':60,'cacheDate':%d}".replace('\'', '"');
		// With a cache of 60, entry f (10 s old) is still fresh and entry s (100 s old) is stale.
		Config.setPreference(RuntimeEnvironment.getApplication(), Config.CacheFile, "f", String.format(cached, now - 10));
		Config.setPreference(RuntimeEnvironment.getApplication(), Config.CacheFile, "s", String.format(cached, now - 100));
		// The fresh entry is shown with no request at all, which the later size() == 2 check also
		// confirms.
		assertEquals("Cached", title(start("{'mode':10,'id':'f'}")));
		CartConnectActivity stale = start("{'mode':10,'id':'s'}");
		waitFor(() -> !AppServer.received.isEmpty());
		assertTrue(AppServer.received.get(0).contains("\"s\""));
		// While the stale entry is being refreshed, its cached title stays visible.
		assertEquals("Cached", title(stale));
		// A cacheMode of -1 ignores even the fresh entry, so the server sees a second POST and the
		// cached title is not shown.
		CartConnectActivity skip = start("{'mode':10,'id':'f','cacheMode':-1}");
		waitFor(() -> AppServer.received.size() == 2);
		assertNotEquals("Cached", title(skip));
	}

	@Test
	public void offlineAndFailureDialogsRetry() throws Exception {
		// The test expects that having no network info set makes start show the "No network
		// connection" dialog. The returned value is kept so that it can be restored.
		NetworkInfo net = online(null);
		CartConnectActivity a = start("{'mode':10,'id':'c'}");
		AlertDialog offline = dialog();
		assertEquals("No network connection", shadowOf(offline).getTitle().toString());
		online(net);
		// Retrying after the network is restored reaches the server. c.json does not exist yet, so
		// a second, different dialog reports the failure.
		offline.getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> dialog() != offline);
		AlertDialog failed = dialog();
		assertEquals("Unknown error. Please try again later.", shadowOf(failed).getMessage().toString());
		// Once the file exists, the failure dialog's retry loads the page.
		write("c.json", "{'title':'Srv'}");
		failed.getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> "Srv".equals(title(a)));
	}

	@Test
	public void actionBarButtonsScaledShownAndTapped() throws Exception {
		png("i.png");
		// The requested width and height are expected to resize the same source image to 20x10 and
		// 8x8 pixels.
		CartConnectActivity a = start("{'mode':10,'p2':'inline','p':{'actions':[{'action':'actionBar','p':[{'title':'B','url':'i.png',"
				+ "'width':20,'height':10,'actions':[{'action':'getPage','id':'m'}]},{'title':'C','url':'i.png','width':8,'height':8}]}]}}");
		Menu m = a.toolbar.getMenu();
		tick(() -> m.size() == 2 && m.getItem(0).isVisible() && m.getItem(1).isVisible());
		// Menu order is not assumed: each item is found by its title.
		MenuItem b = m.getItem(0).getTitle().equals("B") ? m.getItem(0) : m.getItem(1);
		MenuItem c = m.getItem(0) == b ? m.getItem(1) : m.getItem(0);
		Bitmap bb = ((BitmapDrawable) b.getIcon()).getBitmap(), cb = ((BitmapDrawable) c.getIcon()).getBitmap();
		assertEquals("20x10 8x8", bb.getWidth() + "x" + bb.getHeight() + " " + cb.getWidth() + "x" + cb.getHeight());
		((MenuItemImpl) b).invoke();
		// Invoking B runs its getPage action. Item C has no actions.
		assertEquals(1, started(a, "m"));
	}
}
