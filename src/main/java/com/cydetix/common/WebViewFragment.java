/*
 * Hosts a WebView whose content is picked by the action's "p2" mode: inline data, a downloaded
 * string, raw HTML, a named script's output, or a plain GET or POST URL. refreshInBackground
 * starts the load. The WebViewClient then checks each page start against the activity's parsers
 * and the configured "scripts", and sends in-page navigation back to the activity as actions. When
 * a page finishes, any pending script runs and its JSON result becomes more actions. The callbacks
 * and delayed Handler tasks share parsingStage, skip and isTurbo, and the order in which these
 * change decides which path handles a page.
 */
package com.cydetix.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

/**
 * WebView fragment that also acts as the target for actions the activity runs on its behalf.
 */
@SuppressLint("NewApi") public class WebViewFragment extends BaseFragment {
    public WebView webView;
    /**
     * Script entry matched on the latest page start; checkReadyState and runJSScript read its
     * "ready" check, "script" body and delay values from it.
     */
    JSONObjectUtility js;
    // 0: free, 1: parser page loading, 3: named script loading, 10: page script pending
    int parsingStage = 0;
    // poll the script's ready check before running it
    boolean isTurbo = true;
    /**
     * One-shot flag: when set, the next onPageStarted only clears it and skips parser, script,
     * special-URL and loading handling for that start.
     */
    boolean skip = false;

    /**
     * Blocking is switched on for pages that have a parser, and lifted on every page finish and
     * after loadData.
     */
    private void setStopImageLoading(boolean value) {
        if (value){
            webView.getSettings().setLoadsImagesAutomatically(false);
                    webView.getSettings().setBlockNetworkImage(true);
        }else{
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseView = (ViewGroup) inflater.inflate(R.layout.webview_activity, container, false);

        webView = (WebView) baseView.findViewById(R.id.webview);
        // Only the top is padded, by the activity's topPadding, so content starts below whatever
        // the activity draws there.
        baseView.setPadding(0, activity.topPadding, 0, 0);

        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings settings = webView.getSettings();
        // for HTML5 Web Storage
        settings.setDomStorageEnabled(true);
        // for JS scripts
        settings.setJavaScriptEnabled(true);
        // for zooming
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        // for Responsive Web Design
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // for Caching
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String message = "SSL Certificate error.";

                // Any primary error not listed keeps the generic message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                // The load is cancelled before the dialog appears, so the page is refused whatever
                // the user does; the OK button only closes the dialog.
                handler.cancel();

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // A blank page is always left to the WebView and never becomes an action.
                if (url.equalsIgnoreCase("about:blank")) {
                    return false;
                }
                // Stage 3 means a named script's output is loading; any navigation ends that
                // phase, clears the mask and returns false so the WebView loads the URL itself.
                if (parsingStage == 3) {
                    hideMask();
                    parsingStage = 0;
                } else {
                    if (isDialog) {
                        activity.currentDialog = WebViewFragment.this;
                    }
                    // URLs the activity claims are consumed here and reset any pending parse or
                    // script stage.
                    if (activity.needSpecialHandling(url, WebViewFragment.this)) {
                        parsingStage = 0;
                        result = true;
                    } else if (url.startsWith("mailto:")) {
                        // mailto links open an email send intent with the parsed fields, and the
                        // current page is reloaded.
                        MailTo mt = MailTo.parse(url);
                        Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(i);
                        view.reload();
                        result = true;
                    } else {
                        String originalUrl = view.getOriginalUrl();
                        // Once the view has an original URL and "p3" is not "browser", a followed
                        // link becomes a getPage action with the URL as both "id" and "p",
                        // carrying this fragment's "p5" and title.
                        if (originalUrl != null && !action.getString("p3").equalsIgnoreCase("browser")) {
                            // While a script is pending (stage 10) no action is built and result
                            // stays false, so the WebView follows the link itself.
                            if (parsingStage != 10) {
                                try {
                                    JSONObjectUtility jActions = new JSONObjectUtility();
                                    jActions.data.put("action", "getPage");
                                    jActions.data.put("id", url);
                                    jActions.data.put("p", url);
                                    jActions.data.put("p2", "http");

                                    jActions.data.put("p5", action.getString("p5"));
                                    jActions.data.put("title", title);

                                    activity.runAction(jActions, WebViewFragment.this);
                                    result = true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // With no original URL yet, or in browser mode, the WebView handles
                            // the navigation.
                            result = false;
                        }
                    }
                }
                return result;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before any branch, so even skipped or stage-3 starts update the latest
                // state.
                latestState = url;

                // As in shouldOverrideUrlLoading, the first page start of a named script's output
                // just ends stage 3.
                if (parsingStage == 3) {
                    hideMask();
                    parsingStage = 0;
                } else {
                    if (skip) {
                        skip = false;
                    } else {
                        // check against parsers
                        if (activity.hasParser(url)) {
                            // Images stay blocked until onPageFinished for pages the activity can
                            // parse; stage 1 may be replaced by 10 below if a script also matches.
                            setStopImageLoading(true);
                            parsingStage = 1;
                            showMask();
                        }

                        // Every criterion of every entry in "scripts" is tested, but once one
                        // matches, parsingStage is 10 and the guard rejects the rest, so the first
                        // match in list order wins.
                        for (int i = 0; i < Config.appSettings.getJSONArray("scripts").length(); i++) {
                            JSONObjectUtility js = Config.appSettings.getJSONObjectAt("scripts", i);
                            for (int j = 0; j < js.getJSONArray("criteria").length(); j++) {
                                JSONObjectUtility criteria = js.getJSONObjectAt("criteria", j);
                                if (parsingStage != 10 && (criteria.getString("matchType").equalsIgnoreCase("prefix") && url
                                        .startsWith(criteria.getString("url")) || (criteria.getString("matchType")
                                        .equalsIgnoreCase("exact") && url.equalsIgnoreCase(criteria.getString("url")) || criteria
                                        .getString("matchType").equalsIgnoreCase("contain") && url.contains(criteria
                                        .getString("url"))))) {
                                    WebViewFragment.this.js = js;
                                    parsingStage = 10;
                                    // A criterion "mask" of 1 covers the page until runJSScript
                                    // hides it after "endDelay".
                                    if (criteria.getInt("mask") == 1) {
                                        showMask();
                                    }
                                    // In turbo mode the ready check starts "startDelay" ms after
                                    // the page start instead of waiting for onPageFinished.
                                    if (isTurbo) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                checkReadyState();
                                            }
                                        }, js.getInt("startDelay"));
                                    }
                                }
                            }
                        }

                        if (isDialog) {
                            activity.currentDialog = WebViewFragment.this;
                        }

                        // A URL the activity takes over stops the WebView load and drops any stage
                        // set above.
                        if (activity.needSpecialHandling(url, WebViewFragment.this)) {
                            parsingStage = 0;
                            webView.stopLoading();
                        } else {
                            startLoading();
                            super.onPageStarted(view, url, favicon);
                        }
                    }
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                setStopImageLoading(false);
                latestState = url;

                finishLoading();

                // Getting the title is only available after the page finishes loading.
                if (title.equalsIgnoreCase("") && view.getTitle() != null) {
                    if (!view.getTitle().equalsIgnoreCase("Webpage not available")) {
                        title = view.getTitle();
                    }
                    if (!isDialog) {
                        setTitle();
                    }
                }
                // for javascript action
                if (parsingStage == 10) {
                    runJSScript();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Disable JS Console
            }
        });
        return baseView;
    }

    /**
     * Evaluates the entry's "ready" expression. evaluateJavascript hands back the result as JSON
     * text, so a script value of true arrives as the string "true".
     */
    private void checkReadyState() {
        if (parsingStage == 10 && isTurbo) {
            webView.evaluateJavascript(js.getString("ready"), new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    // Checked again because the page may have finished, and runJSScript may have
                    // reset the stage, while the evaluation was in flight.
                    if (parsingStage == 10 && isTurbo) {
                        if (value.equalsIgnoreCase("true")) {
                            // Turbo is never re-enabled, so later matched pages in this fragment
                            // run their script only from onPageFinished.
                            isTurbo = false;
                            runJSScript();
                        } else {
                            // Not ready: poll again after "retryDelay" ms, for as long as the
                            // stage stays 10.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    checkReadyState();
                                }
                            }, js.getInt("retryDelay"));
                        }
                    }
                }
            });
        }
    }

    public void runJSScript() {
        // The stage is cleared before evaluation, so neither onPageFinished nor a pending ready
        // check starts the same script again.
        parsingStage = 0;
        webView.evaluateJavascript(js.getString("script"), new ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                // The script's return value is parsed as JSON, and its "actions" array runs only
                // when the parse yields data.
                JSONObjectUtility json = new JSONObjectUtility(value);
                if (json.data != null) {
                    activity.runActions(json.getJSONArray("actions"), WebViewFragment.this);
                }
                Handler handler = new Handler();
                // The mask is hidden after "endDelay" ms whether or not any actions ran.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        hideMask();
                    }
                }, js.getInt("endDelay"));
            }
        });
    }

    @Override public void loadData() {
        super.loadData();

        // An empty "html" loads nothing; an empty "baseURL" falls back to the app's assets folder
        // so relative asset paths resolve.
        if (!data.getString("html").equalsIgnoreCase("")) {
            if (!data.getString("baseURL").equalsIgnoreCase("")) {
                webView.loadDataWithBaseURL(data.getString("baseURL"), data.getString("html"), "text/html", "utf-8", null);
            } else {
                webView.loadDataWithBaseURL("file:///android_asset/", data.getString("html"), "text/html", "utf-8", null);
            }
        }
        // Runs even when nothing was loaded, so images are always allowed afterwards.
        setStopImageLoading(false);
    }

    @Override public void onResume() {
        super.onResume();
        // firstRun makes this block run only on the first resume.
        if (firstRun) {
            firstRun = false;
            if (isDialog) {
                // Dialog fragments shrink both the root and the WebView to their content height.
                baseView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (title.equalsIgnoreCase("")) {
                if (action.getString("p").startsWith("http")) {
                    title = "";
                } else {
                    title = "";
                }
            }
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // builds an ACTION_SEND intent for apps with email functionality
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc leaves EXTRA_CC null instead of an array holding null.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        return intent;
    }

    @Override public void refreshInBackground() {
        // load HTML directly
        if (action.getString("p2").equalsIgnoreCase("inline")) {
            // For "inline", "p" is an object whose "html" and "baseURL" loadData reads.
            data = action.getJSONObject("p");
            loadData();

            // skip the handling of the next page start
            skip = true;
        }// download HTML and load it as a string
        else if (action.getString("p2").equalsIgnoreCase("local")) {
            // Without a connection, a DialogConnectionError is shown and its yes() retries this
            // whole method.
            if (new ConnectionDetector(activity).isConnectingToInternet()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // From Honeycomb on the download uses the thread pool; older versions use
                    // execute().
                    new LoadWeb().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new LoadWeb().execute();
                }
                // The "p5" command's actions run as soon as the download starts, not after the
                // page loads.
                if (!action.getString("p5").equalsIgnoreCase("")) {
                    JSONObjectUtility jActions = activity.getCommand(action.getString("p5"));
                    if (jActions != null) {
                        activity.runActions(jActions.getJSONArray("actions"), this);
                    }
                }
            } else {
                new DialogConnectionError(activity) {
                    @Override public void yes() {
                        refreshInBackground();
                    }
                };
            }
        }// load the HTML given in "p" against the assets base URL
        else if (action.getString("p2").equalsIgnoreCase("html")) {
            // "p" is the HTML text itself, resolved against the assets base URL.
            webView.loadDataWithBaseURL("file:///android_asset/", action.getString("p"), "text/html", "utf-8", null);
            if (!action.getString("p5").equalsIgnoreCase("")) {
                JSONObjectUtility jActions = activity.getCommand(action.getString("p5"));
                if (jActions != null) {
                    activity.runActions(jActions.getJSONArray("actions"), this);
                }
            }
        }
        // let the base fragment load the page
        else if (action.getString("p2").equalsIgnoreCase("page")) {
            // skip is set before the base load starts, so that load's first page start bypasses
            // this fragment's handling.
            skip = true;
            super.refreshInBackground();
        } else {
            // custom loading methods defined using scripts
            for (int i = 0; i < Config.appSettings.getJSONArray("namedScripts").length(); i++) {
                final JSONObjectUtility js = Config.appSettings.getJSONObjectAt("namedScripts", i);
                // Any "p2" not handled above is looked up by name in "namedScripts"; a match
                // fetches "p" with GET through JSEvaluator.
                if (action.getString("p2").equalsIgnoreCase(js.getString("name"))) {
                    // Stage 3 makes the next page start or navigation clear the mask instead of
                    // running parser or script checks.
                    parsingStage = 3;
                    startLoading();
                    new JSEvaluator(activity, js, action.getString("p"), "GET", "") {
                        @Override public void done(JSONObjectUtility results) {
                            // The generated HTML is loaded with "p" as base URL so its relative
                            // links resolve against the fetched page.
                            WebViewFragment.this.webView.loadDataWithBaseURL(WebViewFragment.this.action.getString("p"),
                                    results.getString("html"), "text/html", "utf-8", null);
                            WebViewFragment.this.finishLoading();
                        }
                    };
                    // A named script replaces URL loading entirely.
                    return;
                }
            }
            // load by URL
            if (action.getString("p2").equalsIgnoreCase("normal")) {
                // disable turbo if it is a normal url
                isTurbo = false;
            }

            if (action.getInt("mode") == 30) {
            }
            // The URL branch needs a connection too; otherwise the same retry dialog is shown.
            if (new ConnectionDetector(activity).isConnectingToInternet()) {
                if (action.getString("p2").equalsIgnoreCase("POST")) {
                    // For "POST", "p3" is the request body, encoded with the platform default
                    // charset.
                    webView.postUrl(action.getString("p"), action.getString("p3").getBytes());

                } else {
                    webView.loadUrl(action.getString("p"));

                    // As in the other modes, the "p5" command's actions run right after the load
                    // is started.
                    if (!action.getString("p5").equalsIgnoreCase("")) {
                        JSONObjectUtility jActions = activity.getCommand(action.getString("p5"));
                        if (jActions != null) {
                            activity.runActions(jActions.getJSONArray("actions"), this);
                        }
                    }
                }
            } else {
                new DialogConnectionError(activity) {
                    @Override public void yes() {
                        refreshInBackground();
                    }
                };
            }
        }
    }

    /**
     * Downloads the page at "p" off the UI thread, then loads the text into the WebView.
     */
    private class LoadWeb extends AsyncTask<Void, Integer, String> {
        @Override protected void onPreExecute() {
        }

        /*
         * Downloads the page given in "p" in the background */
        @Override protected String doInBackground(Void... aurl) {
            // The worker thread is raised to maximum priority for the download.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return (JSONObjectUtility.downloadString(action.getString("p"), "GET", ""));
        }

        /*
         * This method is called when the code block above runs on a UI thread again */
        @Override protected void onPostExecute(String html) {
            try {
                // "p" is reused as the base URL so relative links and resources resolve against
                // the downloaded page; exceptions are only printed.
                webView.loadDataWithBaseURL(action.getString("p"), html, "text/html", "utf-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
