/*
 * Runs a configured script against a downloaded page inside a hidden WebView and passes the
 * script's result to done(). The constructor sets up the WebView and loads the "jsEvaluator" HTML
 * from the activity config with baseURL as its base. After the first page finish, parseHtml
 * downloads baseURL in the background and wraps the html, url and script name in a JSON object. It
 * then puts that JSON in place of the binding text in the script and evaluates the result. If the
 * download comes back empty, a retry dialog appears instead. Each instance does one evaluation,
 * because the WebView is destroyed afterwards.
 */
package com.cydetix.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

public abstract class JSEvaluator {
	WebView webView;
	BaseActivity theActivity;
	JSONObjectUtility theScript;
	/**
	 * This flag makes parseHtml start only once, even if onPageFinished fires more than once.
	 */
	boolean loaded = false;
	String theBaseURL;
	String theMethod;
	String theParameter;
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) public JSEvaluator(BaseActivity activity,JSONObjectUtility script,String baseURL, String method, String parameter){
		theActivity = activity;
		theScript = script;
		webView = new WebView(activity);

		theBaseURL = baseURL;
		theMethod = method;
		theParameter = parameter;
		
		WebSettings websettings = webView.getSettings();
		websettings.setDomStorageEnabled(true); 
		websettings.setJavaScriptEnabled(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setDisplayZoomControls(false);
		websettings.setSupportZoom(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setUseWideViewPort(true);

		// These two file-URL settings exist only from API 16 onward.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			websettings.setAllowFileAccessFromFileURLs(false);
			websettings.setAllowUniversalAccessFromFileURLs(false);
		}

		websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView handle every navigation itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!loaded) {
					loaded = true;
					parseHtml();
				}
			}


		});
		webView.setWebChromeClient(new WebChromeClient() { 
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
       
		});
		// baseURL is the base for the evaluator HTML, so relative references in that page resolve
		// against the target site.
		webView.loadDataWithBaseURL(baseURL, 
				activity.config.getString("jsEvaluator"), 
				"text/html", "utf-8" , 
				null);
			    
	}
	
/**
 * This is an empty hook that receives the script's result. A subclass overrides it.
 */
public void done(JSONObjectUtility result) {
}
	
	private void parseHtml() {
		    			
		@SuppressLint("NewApi")
		final AsyncTask<Void, Integer, JSONObjectUtility> task  = new AsyncTask <Void, Integer, JSONObjectUtility>() {
			
			@Override
			protected void onPreExecute() {	}
		
			@Override
			protected JSONObjectUtility doInBackground(Void... params) {
 		   	
				// The page is downloaded on a worker thread, using the same method and parameter
				// that were given to the constructor.
				String html = JSONObjectUtility.downloadString(theBaseURL, theMethod, theParameter);

				JSONObjectUtility json = new JSONObjectUtility();
				
				try {
					json.data.put("html", html);
					json.data.put("url", theBaseURL);
					json.data.put("name", theScript.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
		    	return json;
			}
			
	        @Override
	        protected void onPostExecute(JSONObjectUtility json) {

	        	// An empty download counts as a failure. Retry runs parseHtml again and downloads
	        	// again, while Cancel leaves done() uncalled.
	        	if (json.getString("html").equalsIgnoreCase("")){
	         	   new DialogUnknownError(theActivity) {      
	        				@Override
	        				 public void yes() {
	        					parseHtml();
	        				 }
	           	   };
	        	}
	        	else {
	 
		        	// Every occurrence of the binding text is replaced with the JSON text. For
		        	// example, with the script "run(DATA)" and the binding "DATA", the script
		        	// becomes run({"html":...,"url":...,"name":...}).
		        	String toBeEvaluated = theScript.getString("script").replace(theScript.getString("binding"), json.data.toString());
		        	
		            // evaluateJavascript needs API 19. The callback receives the script's result
		            // encoded as a JSON string.
		            webView.evaluateJavascript(toBeEvaluated, new ValueCallback<String>()
		            {
		                @Override
		                public void onReceiveValue(String value)
		                {
		                	JSONObjectUtility json = new JSONObjectUtility(value);
		                    done(json);
		                    // The WebView is destroyed after done() returns, so this evaluator
		                    // cannot run again.
		                    webView.destroy();
		                }
		            });
	        	}
	        
	        }
	    }; 
        // The thread-pool executor runs the download alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}
}
