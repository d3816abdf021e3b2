/*
 * Robolectric tests of WebViewFragment covering loading by p2 source, link handling, page scripts
 * and masks, SSL errors, and TabbedActivity and splash setup. open installs app settings in
 * Config.appSettings and then builds the page, so the settings must be set before the fragment is
 * created. The Web shadow replaces every WebView's shadow for this class. Its static posted and
 * last fields are never reset, so they carry over between tests. loaded and started read the
 * results the shadow records or the activity queues.
 */
package com.cydetix.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import appserver.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@org.robolectric.annotation.Config(shadows = WebPageTest.Web.class)
public class WebPageTest extends AppTest {
	/**
	 * The base URL of the served content folder, used to build the page URLs in these tests.
	 */
	final String S = RuntimeEnvironment.getApplication().getString(R.string.server_url);

	/** Records posts and the last WebView given data (JSEvaluator's is offscreen). */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		/**
		 * Set to "url body" by postUrl, with the body decoded in the platform's default charset.
		 */
		static String posted;
		/**
		 * The last WebView passed to loadDataWithBaseURL, whichever fragment or helper owns it.
		 */
		static WebView last;
		@RealObject WebView real;

		/**
		 * Only records the call and does not call super, so nothing is actually loaded for a POST.
		 */
		@Implementation protected void postUrl(String url, byte[] body) { posted = url + " " + new String(body); }

		@Implementation protected void loadDataWithBaseURL(String b, String d, String m, String e, String h) {
			// Calling super keeps ShadowWebView's getLastLoadDataWithBaseURL record, which loaded
			// relies on.
			super.loadDataWithBaseURL(b, d, m, e, h);
			last = real;
		}
	}

	static WebViewFragment open(String config, String action) {
		// Single quotes are turned into double quotes so the settings parse as JSON.
		Config.appSettings = new JSONObjectUtility(config.replace('\'', '"'));
		return (WebViewFragment) page(action).getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
	}

	static String loaded(WebViewFragment f) throws Exception {
		ShadowWebView w = shadowOf(f.webView);
		// Loading can finish asynchronously, so the method waits until data has been given to the
		// fragment's WebView. It returns "baseUrl data".
		waitFor(() -> w.getLastLoadDataWithBaseURL() != null);
		return w.getLastLoadDataWithBaseURL().baseUrl + " " + w.getLastLoadDataWithBaseURL().data;
	}

	static JSONObjectUtility started(WebViewFragment f) {
		// Reads only the next queued intent and checks that it targets CartConnectActivity. The
		// call fails if no activity was started.
		Intent i = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(CartConnectActivity.class.getName(), i.getComponent().getClassName());
		return new JSONObjectUtility(i.getStringExtra("action"));
	}

	/**
	 * Runs the main looper's due tasks without moving the clock.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	@Test
	public void webPageLoadsUrlThenRunsP5Command() {
		// p5 names the command 'c' from the settings, and its getPage action runs after the URL is
		// loaded.
		WebViewFragment f = open("{'commands':[{'name':'c','actions':[{'action':'getPage','id':'n'}]}]}", "{'p':'" + S + "u','p5':'c'}");
		assertEquals(S + "u", shadowOf(f.webView).getLastLoadedUrl());
		assertEquals("n", started(f).getString("id"));
	}

	@Test
	public void webPageSourcesByP2() throws Exception {
		write("a.html", "<p>A</p>");
		write("pg.json", "{'html':'<i>P</i>','baseURL':'http://b/'}");
		WebViewFragment inline = open("{}", "{'p2':'inline','p':{'html':'<b>I</b>'}}");
		// Inline html is loaded against the android_asset base, with file-URL access from files
		// switched off.
		assertEquals("file:///android_asset/ <b>I</b>", loaded(inline));
		assertFalse(inline.webView.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(inline.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		// With 'local', the page is fetched and loaded with its own URL as the base.
		assertEquals(S + "a.html <p>A</p>", loaded(open("{}", "{'p2':'local','p':'" + S + "a.html'}")));
		assertEquals("file:///android_asset/ <u>H</u>", loaded(open("{}", "{'p2':'html','p':'<u>H</u>'}")));
		// With 'page', the id is posted to the server, and the html and baseURL of the response
		// are loaded.
		assertEquals("http://b/ <i>P</i>", loaded(open("{}", "{'p2':'page','id':'pg'}")));
		assertTrue(AppServer.received.get(0).contains("\"id\":\"pg\""));
		// With 'POST', p is posted with p3 as the body, which the shadow records.
		open("{}", "{'p2':'POST','p':'" + S + "f','p3':'a=1'}");
		assertEquals(S + "f a=1", Web.posted);
	}

	@Test
	public void linksOpenPagesMailOrCommands() {
		WebViewFragment f = open("{'commands':[{'url':'http://cmd/','actions':[{'action':'getPage','id':'z'}]}]}", "{'p':'" + S + "a','p5':'q'}");
		WebViewClient c = shadowOf(f.webView).getWebViewClient();
		// A same-site link is handled in the app, returning true and opening a new page that
		// carries the link as p and the current p5.
		assertTrue(c.shouldOverrideUrlLoading(f.webView, S + "b"));
		JSONObjectUtility page = started(f);
		assertEquals("getPage", page.getString("action"));
		assertEquals(S + "b", page.getString("p"));
		assertEquals("q", page.getString("p5"));
		// A mailto link becomes a send intent whose recipient list starts with the address.
		assertTrue(c.shouldOverrideUrlLoading(f.webView, "mailto:x@y.z"));
		Intent mail = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("x@y.z", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// A URL under a command's url prefix runs that command's actions.
		assertTrue(c.shouldOverrideUrlLoading(f.webView, "http://cmd/x"));
		assertEquals("z", started(f).getString("id"));
		// When p3 is 'browser', links are not intercepted (false is returned) and no activity
		// starts.
		WebViewFragment b = open("{}", "{'p':'" + S + "a','p3':'browser'}");
		assertFalse(shadowOf(b.webView).getWebViewClient().shouldOverrideUrlLoading(b.webView, S + "b"));
		assertNull(shadowOf(b.getActivity()).getNextStartedActivity());
	}

	@Test
	public void pageScriptPollsRunsAndUnmasks() {
		// The URL matches the prefix criterion, and mask 1 is expected to cover the page while the
		// script runs.
		WebViewFragment f = open("{'scripts':[{'criteria':[{'matchType':'prefix','url':'http://s/','mask':1}],'ready':'R','script':'S'}]}", "{}");
		ShadowWebView w = shadowOf(f.webView);
		w.getWebViewClient().onPageStarted(f.webView, "http://s/a", null);
		assertTrue(f.baseView.indexOfChild(f.mask) >= 0);
		// Idling runs the ready check 'R' and passes a callback for its result.
		idle();
		assertEquals("R", w.getLastEvaluatedJavascript());
		ValueCallback<String> first = w.getLastEvaluatedJavascriptCallback();
		// A "false" result makes the check poll again with a new callback.
		first.onReceiveValue("false");
		idle();
		assertNotSame(first, w.getLastEvaluatedJavascriptCallback());
		// A "true" result runs the main script 'S'.
		w.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertEquals("S", w.getLastEvaluatedJavascript());
		// The script's JSON result runs its actions.
		w.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"actions\":[{\"action\":\"getPage\",\"id\":\"g\"}]}");
		assertEquals("g", started(f).getString("id"));
		// The queued removal of the mask runs only on this idle.
		idle();
		assertEquals(-1, f.baseView.indexOfChild(f.mask));
	}

	@Test
	public void parserUrlMasksAndHoldsImages() {
		WebViewFragment f = open("{'parsers':[{'url':'http://pz/'}]}", "{}");
		shadowOf(f.webView).getWebViewClient().onPageStarted(f.webView, "http://pz/a", null);
		assertFalse(f.webView.getSettings().getLoadsImagesAutomatically());
		assertTrue(f.baseView.indexOfChild(f.mask) >= 0);
	}

	@Test
	public void scriptCriteriaPrefixExactContain() {
		String cfg = "{'scripts':[{'criteria':[{'matchType':'prefix','url':'http://p/'}],'ready':'P'},"
				+ "{'criteria':[{'matchType':'exact','url':'http://e/'}],'ready':'E'},{'criteria':[{'matchType':'contain','url':'cc'}],'ready':'C'}]}";
		String[][] cases = { { "http://p/1", "P" }, { "http://e/", "E" }, { "http://x.cc/", "C" }, { "http://e/1", null } };
		for (String[] c : cases) {
			// Each case gets a new fragment so that no earlier evaluation leaks into the check,
			// and c[0] labels a failing case.
			WebViewFragment f = open(cfg, "{}");
			shadowOf(f.webView).getWebViewClient().onPageStarted(f.webView, c[0], null);
			idle();
			assertEquals(c[0], c[1], shadowOf(f.webView).getLastEvaluatedJavascript());
		}
	}

	@Test
	public void sslErrorShowsFaultAndCancels() {
		WebViewFragment f = open("{}", "{}");
		boolean[] cancelled = { false };
		// Records whether the fragment cancels the load after an SSL error.
		SslErrorHandler h = new SslErrorHandler() {
			@Override public void cancel() { cancelled[0] = true; }
		};
		SslCertificate cert = new SslCertificate("a", "b", "c", "d");
		// An expired certificate must produce its message in a dialog and cancel the load.
		shadowOf(f.webView).getWebViewClient().onReceivedSslError(f.webView, h, new SslError(SslError.SSL_EXPIRED, cert, S));
		assertEquals("The certificate has expired.", shadowOf(dialog()).getMessage());
		assertTrue(cancelled[0]);
	}

	@Test
	public void namedScriptRunsOnDownloadWithRetry() throws Exception {
		// p2 'ns' selects the named script. The jsEvaluator html is loaded with the p URL as base
		// in a separate WebView, which Web.last captures.
		WebViewFragment f = open("{'namedScripts':[{'name':'ns','script':'f(@B)','binding':'@B'}],'jsEvaluator':'<i>E</i>'}", "{'p2':'ns','p':'" + S + "t.html'}");
		WebView e = Web.last;
		ShadowWebView w = shadowOf(e);
		assertEquals(S + "t.html <i>E</i>", w.getLastLoadDataWithBaseURL().baseUrl + " " + w.getLastLoadDataWithBaseURL().data);
		// When that page finishes, t.html is downloaded. The file is missing at this point, so the
		// error dialog appears.
		w.getWebViewClient().onPageFinished(e, S + "t.html");
		waitFor(() -> dialog() != null);
		AlertDialog d = dialog();
		assertEquals("Unknown error. Please try again later.", shadowOf(d).getMessage());
		// After the file is written, the dialog's retry succeeds.
		write("t.html", "TXT");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> w.getLastEvaluatedJavascript() != null);
		// The binding @B in the script is replaced by an object that contains the downloaded text.
		assertTrue(w.getLastEvaluatedJavascript().matches("f\\(\\{.*TXT.*\\}\\)"));
		// The html returned by the script is loaded in the fragment's own WebView, against the p
		// URL as base.
		w.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"html\":\"<b>R</b>\"}");
		assertEquals(S + "t.html <b>R</b>", loaded(f));
	}

	@Test
	public void tabbedActivityShowsRedTabsAndSettings() {
		TabbedActivity a = Robolectric.buildActivity(TabbedActivity.class).setup().get();
		idle();
		// The tab strip's first child holds one view per tab, three in all.
		assertEquals(3, ((ViewGroup) a.tabs.getChildAt(0)).getChildCount());
		for (int i = 0; i < 3; i++) assertTrue(a.adapter.getItem(i) instanceof Tab1);
		// Both the tab strip and the toolbar are expected to be red.
		assertEquals(Color.RED, ((ColorDrawable) a.tabs.getBackground()).getColor());
		assertEquals(Color.RED, ((ColorDrawable) a.toolbar.getBackground()).getColor());
		assertNotNull(a.toolbar.getMenu().findItem(R.id.action_settings));
	}

	@Test
	public void splashHasNoTitleBar() {
		ActivityController<BaseSplashActivity> c = Robolectric.buildActivity(BaseSplashActivity.class);
		c.get().setTheme(android.R.style.Theme_Material_Light); // a theme with a title; the app's has none
		assertTrue(c.setup().get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}
}
