// The app's start as a user runs it: MainActivity under Robolectric (the host's stand-in) against the server stand-in, printing what the screen shows.
package com.cydetix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import appserver.AppServer;

import com.cydetix.common.JSONObjectUtility;
import com.cydetix.common.MainActivity;
import com.cydetix.common.R;

import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs MainActivity under Robolectric against a local AppServer that serves a content folder. It
 * taps each tab in turn and prints a text snapshot of every screen once that screen has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Kept so the report still prints after System.out is silenced below.
	 */
	final PrintStream out = System.out;
	MainActivity main;

	@Test
	public void start() throws Exception {
		// The "content" system property picks the folder, defaulting to stubs/server/sample
		// relative to the working directory.
		File folder = new File(System.getProperty("content", "stubs/server/sample")).getAbsoluteFile();
		String address = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		// The server listens on the port of the app's own server_url, so the app's requests reach
		// it unchanged.
		AppServer server = AppServer.start(folder, new URL(address).getPort());
		System.setOut(new PrintStream(OutputStream.nullOutputStream())); // the server's request log
		try {
			Path root = Paths.get("").toAbsolutePath(), path = folder.toPath(); // a folder in the project shows as the reader names it
			out.println("Serving " + (path.startsWith(root) ? root.relativize(path) : path) + " at " + address);
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			out.print(settle());
			ViewGroup strip = strip();
			for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
				// The selected tab is skipped, because its screen was already printed after start.
				if (strip.getChildAt(i).isSelected()) continue;
				out.println("-- tap tab " + (i + 1));
				strip.getChildAt(i).performClick();
				out.print(settle());
			}
		} finally {
			// Restored in finally, so the server is stopped and the output is back even when a
			// step throws.
			System.setOut(out);
			server.stop();
		}
	}

	/** Lets the main looper and the clock run (Picasso answers only while it moves) until the screen holds still, 20 s at most, and gives that screen. */
	String settle() throws Exception {
		String last = "";
		int still = 0;
		// A screen counts as ready once a dialog shows, or once the pager is up with nothing
		// loading. It must then read the same for 15 rounds in a row; any change resets the count.
		// If 20 s pass first, the last screen is returned as it stands.
		for (long end = System.currentTimeMillis() + 20000; still < 15 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			String now = screen();
			boolean ready = dialog() != null || pager() != null && !now.contains("(loading)");
			still = ready && now.equals(last) ? still + 1 : 0;
			last = now;
		}
		return last;
	}

	ViewPager pager() {
		ViewPager pager = main.findViewById(R.id.pager);
		// A pager without an adapter means the tabs are not set up yet, and it is treated like no
		// pager.
		return pager == null || pager.getAdapter() == null ? null : pager;
	}

	ViewGroup strip() {
		ViewGroup tabs = main.findViewById(R.id.tabs);
		// The first child of the tabs view holds one view per tab.
		return tabs == null || tabs.getChildCount() == 0 ? null : (ViewGroup) tabs.getChildAt(0);
	}

	AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog is ignored, so an earlier dialog does not linger in snapshots.
		return d != null && d.isShowing() ? d : null;
	}

	String screen() {
		StringBuilder b = new StringBuilder();
		AlertDialog d = dialog();
		if (d != null) {
			CharSequence title = shadowOf(d).getTitle();
			b.append("dialog: ").append(title == null || title.length() == 0 ? "" : title + " / ").append(shadowOf(d).getMessage());
			// Only visible positive and negative buttons are listed, in that order.
			for (int w : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
				if (d.getButton(w) != null && d.getButton(w).getVisibility() == View.VISIBLE) b.append(" [").append(d.getButton(w).getText()).append("]");
			b.append('\n');
		}
		ViewPager pager = pager();
		// Before the pager exists, the screen is the dialog alone, or a placeholder when nothing
		// is shown.
		if (pager == null) return b.append(d == null ? "(nothing shown yet)\n" : "").toString();
		b.append("title: ").append(main.toolbar.getTitle()).append('\n');
		ViewGroup strip = strip();
		for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
			View tab = strip.getChildAt(i);
			b.append(tab.isSelected() ? "* tab " : "  tab ").append(i + 1).append(": ");
			if (tab instanceof ImageView) {
				// An ImageView does not keep its url, so the url is read back from the config.
				// "hidden" means configImage found no url; "not loaded" means Picasso has not set
				// a drawable yet.
				String url = tabItem(i).getJSONObject("img").getString("url");
				b.append(url.isEmpty() ? "no icon" : "icon " + main.formatImageURL(url)).append(tab.getVisibility() != View.VISIBLE ? " (hidden)" : ((ImageView) tab).getDrawable() == null ? " (not loaded)" : "");
			} else b.append(((TextView) tab).getText());
			b.append('\n');
		}
		Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		b.append("page ").append(pager.getCurrentItem() + 1).append(", ").append(page.getClass().getSimpleName()).append(":\n");
		View view = page.getView();
		ListView list = find(view, ListView.class);
		WebView web = find(view, WebView.class);
		if (list != null) {
			// The rows that the list has laid out, as the screen shows them; none is built here.
			ListAdapter adapter = list.getAdapter();
			// Rows that are expected but not yet laid out read as loading, so settle keeps
			// waiting; an empty adapter prints no rows.
			if (adapter == null || adapter.getCount() > 0 && list.getChildCount() == 0) return b.append("  (loading)\n").toString();
			int first = list.getFirstVisiblePosition();
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> texts = new ArrayList<>();
				int images = shown(list.getChildAt(i), texts);
				// Row numbers are 1-based adapter positions, offset by the first visible row.
				b.append("  ").append(first + i + 1).append(". ").append(String.join(" | ", texts));
				b.append(images > 0 ? "  [" + images + " image" + (images > 1 ? "s]" : "]") : "").append('\n');
			}
			// Example: 20 rows, first visible 0, 8 laid out gives "(12 more rows below)".
			int below = adapter.getCount() - first - list.getChildCount();
			if (below > 0) b.append("  (").append(below).append(below > 1 ? " more rows" : " more row").append(" below)\n");
		} else if (web != null) {
			ShadowWebView shadow = shadowOf(web);
			ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
			// A loaded url takes precedence over HTML with a base URL; with neither, the page has
			// not started loading.
			if (shadow.getLastLoadedUrl() != null) b.append("  url ").append(shadow.getLastLoadedUrl()).append('\n');
			else if (data != null) b.append("  html (base ").append(data.baseUrl).append("): ").append(cut(data.data)).append('\n');
			else b.append("  (loading)\n");
		} else b.append("  (loading)\n");
		return b.toString();
	}

	/** The setupTab item behind tab i, as the config's onOpen gave it. */
	JSONObjectUtility tabItem(int i) {
		JSONObjectUtility item = new JSONObjectUtility();
		// With several setupTab actions in onOpen, the last one wins. A missing item stays an
		// empty object, so its url reads as "".
		for (int k = 0; k < main.config.getJSONArray("onOpen").length(); k++) {
			JSONObjectUtility action = main.config.getJSONObjectAt("onOpen", k);
			if (action.getString("action").equalsIgnoreCase("setupTab")) item = action.getJSONObject("p").getJSONObjectAt("items", i);
		}
		return item;
	}

	/** Collects the shown texts under v and counts its shown images. */
	static int shown(View v, List<String> texts) {
		// A view that is not visible is skipped along with all its children.
		if (v == null || v.getVisibility() != View.VISIBLE) return 0;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(cut(((TextView) v).getText().toString()));
		if (v instanceof ProgressBar) texts.add("(spinner)");
		int images = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? 1 : 0;
		// Depth-first, so texts come in layout order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) images += shown(((ViewGroup) v).getChildAt(i), texts);
		return images;
	}

	/**
	 * Depth-first search that returns the first view of the type, v included, or null when there
	 * is none.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static String cut(String s) {
		// Whitespace runs collapse to one space. Text longer than 160 characters keeps 157 and
		// gains "...", which makes exactly 160.
		s = s.replaceAll("\\s+", " ").trim();
		return s.length() > 160 ? s.substring(0, 157) + "..." : s;
	}
}
