/*
 * A fragment driven by a JSON "action" passed in its arguments. onCreate reads the title,
 * subtitle, cache key and cache mode from that action and runs its "onload" actions through the
 * hosting BaseActivity. On resume while firstRun is set, refreshInBackground fills the shared data
 * field from one of four sources: inline from the action, from cached preferences, from a named
 * script run by JSEvaluator, or from a LoadWeb task that posts the action through the activity.
 * Each source ends in loadData, which updates the title and runs the data's "actions"; cacheData
 * stores or clears the fetched JSON. startLoading and showMask add a spinner and a white mask to
 * baseView, and finishLoading and hideMask take them off again.
 */
package com.cydetix.common;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Stack;

import org.json.JSONException;

public class BaseFragment extends Fragment{

    public String latestState;
    public JSONObjectUtility action;
    JSONObjectUtility data;
    public String name;
    BaseActivity activity;
    ViewGroup baseView;
    public ProgressDialog loadingDialogWithTitle;
    ProgressBar progressBar;
    View mask;
    public int loadCount=0;
    String cacheName = Config.CacheFile;
    String cacheVariable = "json";
    String title="", subTitle = "";
    int cacheMode=0;
    
    /**
     * Checked in onResume to decide whether to start refreshInBackground.
     */
    boolean firstRun=true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (BaseActivity)getActivity();
        // The fragment must be created with an "action" string argument, because every later
        // setting in onCreate is read from it.
        action = new JSONObjectUtility(getArguments().getString("action"));
        title = action.getString("title");
        subTitle = action.getString("subTitle");
        // The action id is also the preference key that cacheData writes under, so fragments with
        // the same id share one cache entry.
        cacheVariable = action.getString("id");
        // A cacheMode of -1 makes refreshInBackground skip the cache entirely; a positive value
        // makes cacheData store data even when the data's own "cache" is 0.
        cacheMode = action.getInt("cacheMode");
        loadingDialogWithTitle = new ProgressDialog(activity);
        loadingDialogWithTitle.setCancelable(false);
        if(action.getJSONArray("onload").length() > 0){
        	activity.runActions(action.getJSONArray("onload"), this);
        }
    }
    
    MenuItem currentMenuItem = null;
    JSONObjectUtility currentMenuJSON = null;
    public boolean isDialog = false; 
    public JSONObjectUtility actionBarData = null;
    
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		if(!isDialog){
			setTitle();
		}
		// Button definitions come from the "p" array of actionBarData. They are walked from last
		// to first, so menu items are added in reverse order. Each item starts hidden and is only
		// shown once addButton's icon loads. targets is cleared first, which drops the image
		// targets left from any earlier menu build.
		if(activity != null && actionBarData != null){
			targets.clear();
			for(int i=actionBarData.getJSONArray("p").length()-1;i>=0;i--){
				MenuItem menuItem = menu.add(actionBarData.getJSONObjectAt("p",i).getString("title"));
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setVisible(false);
				addButton(actionBarData.getJSONObjectAt("p", i),menuItem);
			}
		}
		// Each menu build registers this fragment as the activity's activeFragment.
		if(activity != null)activity.activeFragment = this;
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    // Reloading reapplies the title and reruns the data's actions. Any failure, for example
	    // data still being null, is ignored.
	    try{
	    	loadData();
	    }
	    catch(Exception e){
	    }
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	public void customize(){
		// Requires data and baseView to be set, and "backgroundColor" must be a string that
		// Color.parseColor accepts, such as "#FFFFFF".
		baseView.setBackgroundColor(Color.parseColor(data.getString("backgroundColor")));
	}
	protected void setTitle(){
		try{
			// Only a fragment whose user-visible hint is true writes the title shared through the
			// activity.
			if(activity != null && getUserVisibleHint())activity.setActionBarTitle(title);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void finishLoading(){
		// The spinner is removed only while the mask is absent. hideMask removes the mask first
		// and then calls this method, so the spinner stays up for as long as the mask does.
		if(baseView.indexOfChild(mask) == -1 && baseView.indexOfChild(progressBar) != -1){
			baseView.removeView(progressBar);
		}
	}
	public void showMask(){
		// The white mask is created once, reused, and sized to cover all of baseView.
		if(mask==null){
			mask = new View(activity);
			mask.setBackgroundColor(Color.WHITE);
		}
		if(baseView.indexOfChild(mask) == -1){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			baseView.addView(mask,layoutParams);
		}
	}
	public void hideMask(){
		if(baseView.indexOfChild(mask) != -1){
			baseView.removeView(mask);
		}
		finishLoading();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(firstRun){
			refreshInBackground();
		}
	}
	public void startLoading(){
		// The spinner is created once and added centred in baseView only if it is not already a
		// child.
		if(progressBar == null){
			progressBar = new ProgressBar(activity);
		}
		if(baseView.indexOfChild(progressBar) == -1){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			baseView.addView(progressBar,layoutParams);
		}
	}
	public void loadData(){
		try{
			// WebViewFragment instances keep the spinner here; for all other fragments it is
			// removed as soon as data is loaded.
			if(!(this instanceof WebViewFragment))
				finishLoading();
			if(data != null){
				// A non-empty title or subTitle in the data replaces the value taken from the
				// action; an empty string keeps the action's value.
				if(!data.getString("title").equalsIgnoreCase("")){
					title = data.getString("title");
				}
				if(!data.getString("subTitle").equalsIgnoreCase("")){
					subTitle = data.getString("subTitle");
				}
				setTitle();
			}
			// When data is null this call throws, and the catch ends loadData without running any
			// actions.
			if(data.getJSONArray("actions").length() > 0){
				activity.runActions(data.getJSONArray("actions"), this);
			}
		}
		catch(Exception e){
		}
	}
	public void cacheData(){
		try{
			// Data is cached when either its own "cache" value or cacheMode is positive. cacheDate
			// is stored in whole seconds: for example, 123456789 ms becomes 123456.
			if(data.getInt("cache") > 0 || cacheMode > 0){
				data.data.put("cacheDate", System.currentTimeMillis()/1000L);
				Config.setPreference(activity, cacheName, cacheVariable, data.data.toString());
			}
			else{
				// Otherwise any earlier entry is removed, so it cannot be read back on the next
				// refresh.
				Config.removePreference(activity, cacheName, cacheVariable);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Picasso holds its targets only weakly, so they are kept here to stop them being collected
	 * before their bitmap arrives.
	 */
	Stack<Target> targets = new Stack<Target>();
    
    public void addButton(final JSONObjectUtility button, final MenuItem actionButton){

        Target target = new Target() {

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom arg1) {
            	try{
            		// The icon is scaled to the button's "width" and "height". If anything in this
            		// block fails, the menu item stays hidden and has no click action.
            		Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b,button.getInt("width"),button.getInt("height"), true));
	            	actionButton.setVisible(true)
	            		.setEnabled(true)
	                    .setIcon(d)
	                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	actionButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	            		@Override
	    				public boolean onMenuItemClick(MenuItem item){
	    					// Records which menu item and which JSON triggered the run before the
	    					// button's actions execute.
	    					currentMenuItem = actionButton;
	    					currentMenuJSON = button;
	    					activity.runActions(button.getJSONArray("actions"), BaseFragment.this);
	    					return true;
	    				}
	            	});
            	}
            	catch(Exception e){}
           }
        };

        targets.add(target);
        Picasso.with(activity).load(activity.formatImageURL(button.getString("url"))).into(target);
    }

    protected void refreshInBackground() 
    {
    	try{
    		startLoading();
			// With "inline", the data is embedded in the action under "p", and neither the cache
			// nor the network is used.
			if(action.getString("p2").equalsIgnoreCase("inline")){
				data = action.getJSONObject("p");
				loadData();
			}
			else{
				try{
					if(cacheMode != -1){
						// Cached data is shown straight away, even when stale, before any
						// freshness check or fetch.
						data = new JSONObjectUtility(Config.getPreference(activity,cacheName,cacheVariable));
						if(data != null && data.data != null){
							loadData();
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					if(cacheMode != -1){
						// Worked example: cacheDate 1000, now 1030 and cache 60 give lapsed 30,
						// which lies inside (0, 60), so no fetch happens. A lapse of 0 or less, or
						// one of 60 or more, fetches again. With nothing cached, data is null, the
						// exception is caught and the fetch goes ahead.
						long lapsed = System.currentTimeMillis()/1000L - data.getLong("cacheDate");
						long cacheSeconds = data.getLong("cache");
						if(lapsed > 0 && lapsed < cacheSeconds){
							return;
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// Fetching happens only when the device has a connection. Otherwise an error
				// dialog is shown, and its yes button retries the whole refresh.
				if(new ConnectionDetector(activity).isConnectingToInternet()){
					activity.updateConnection(true);
					// p2 is matched case-insensitively against the "name" of each namedScripts
					// entry in the app settings. The first match runs that script with "p" as a
					// GET, then returns so that LoadWeb is not started.
					for(int i=0;i<Config.appSettings.getJSONArray("namedScripts").length(); i++){
						JSONObjectUtility script = Config.appSettings.getJSONObjectAt("namedScripts",i);
						if(action.getString("p2").equalsIgnoreCase(script.getString("name"))){
							new JSEvaluator(activity, script, action.getString("p"),"GET",""){
								@Override
								public void done(JSONObjectUtility result){
									data = result;
									cacheData();
									loadData();
								}
							};
							return;
						}
					}
					// With nothing cached, LoadWeb runs on the thread pool executor so it can run
					// in parallel with other AsyncTasks; with cached data already shown, execute()
					// uses the default serial executor.
					if(data == null || data.data == null){
						new LoadWeb().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						new LoadWeb().execute();
					}
				}
				else{
					new DialogConnectionError(activity){
						@Override
						public void yes(){
							refreshInBackground();
						}
					};
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }
    
    private class LoadWeb extends AsyncTask<Void, Integer, JSONObjectUtility> {
        @Override
        protected void onPreExecute() 
        {

        }
        @Override
        protected JSONObjectUtility doInBackground(Void... params) {
        	
            // For "client", the URL in "p" is first downloaded on the device. The response is
            // stored under "return" in the shared action, which is then posted.
            if(action.getString("p2").equalsIgnoreCase("client")){
	        	String html = JSONObjectUtility.downloadString(action.getString("p"),"GET","");
	        	try{
	        		action.data.put("return", html);
	        	}
	        	catch(JSONException e){
	        		e.printStackTrace();
	        	}
	        }
            // The result comes back to onPostExecute on the UI thread.
            return activity.postData(action,BaseFragment.this);
        }
        @Override
        protected void onPostExecute(JSONObjectUtility data) 
        {
        	try{
        		// An inner JSON of null counts as failure and brings up an error dialog whose yes
        		// button retries.
        		if(data.data != null){
					// The parameter hides the field, so the outer instance is named explicitly.
					BaseFragment.this.data = data;
					cacheData();
					loadData();
				}
				else{
					new DialogUnknownError(activity){
						@Override
						public void yes(){
							refreshInBackground();
						}
					};
				}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
       }
   }
}
