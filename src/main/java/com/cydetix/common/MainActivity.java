/*
 * Hosts the app's tabbed main screen and keeps its server config up to date. Each onResume calls
 * refreshInBackground, which skips the reload while the cached config is younger than
 * refreshInterval, unless this is the first load or a push id is waiting. Otherwise it checks the
 * connection and runs LoadWeb, which posts a "getConfig" action and stores the response as config
 * and in preferences. It then runs loadData, registers for push messages when needed, and sets the
 * screen orientation. setupTab builds one fragment per menu item and wires them to the ViewPager
 * and the SlidingTabLayout. Every failure shows a dialog whose Retry calls refreshInBackground
 * again.
 */
package com.cydetix.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity {


    Bundle savedInstanceState;
    ViewPager pager;
    ViewPagerAdapter adapter;
    SlidingTabLayout tabs;
    CharSequence Titles[] = { "Home","Events" };
    /**
     * The tab fragments, in menu order. setupTab fills this stack and refreshTab searches it by
     * name.
     */
    public Stack<Fragment> mFragments;

	String SENDER_ID = "";
	Context context;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	GoogleCloudMessaging gcm;
	String regid;

	static final String TAG = "GCMDemo";
	SharedPreferences prefs;
	AtomicInteger msgId = new AtomicInteger(); 
	
	/**
	 * Set in onResume and cleared in onPause, so it points to this activity only while it is in
	 * the foreground.
	 */
	public static MainActivity currentActivity = null;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	/**
	 * 1000 × 3600 × 24 × 7 = 604,800,000 ms, which still fits in an int before being widened to
	 * long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // one week

	boolean setColor = false;
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tabbed);
		
		baseView = findViewById(android.R.id.content);     
		activity = this;
		
		// The "id" extra carries a push notification id. An empty string means there is none, and
		// refreshInBackground and LoadWeb both test for that.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id")) {
			pushNotificationID = getIntent().getExtras().getString("id");	
		}
		else {
			pushNotificationID = "";
		}

		this.savedInstanceState = savedInstanceState;
		
		// When the launcher starts this activity but it is not the root of its task, it finishes
		// at once, so the existing task is shown instead of a second copy.
		if (!isTaskRoot()
			    && getIntent().hasCategory(android.content.Intent.CATEGORY_LAUNCHER)
			    && getIntent().getAction() != null 
			    && getIntent().getAction().equals(android.content.Intent.ACTION_MAIN)) {
			finish();
			return;
			}
		
 
    }
    long startTime = 0;
    /**
     * Sets a loaded bitmap as the content view's background and ignores any error. The target is
     * kept in a field because Picasso holds Targets only weakly.
     */
    Target picassoTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			try {
				Drawable d = new BitmapDrawable(getResources(),bitmap);
		        baseView.setBackgroundDrawable(d);			
			} catch (Exception e) {}
		}
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	};
    
	/**
	 * Returns the first fragment whose name matches the action's "p2" value, ignoring case, or
	 * null if none matches. setupTab must have run first.
	 */
	public BaseFragment refreshTab(JSONObjectUtility action) {
		for (int i = 0; i < mFragments.size();i++) {
			 BaseFragment fragment  = (BaseFragment) mFragments.get(i);
		     if (fragment.name.equalsIgnoreCase(action.getString("p2"))) {
		        return fragment;
		     }
		}
		return null;
	}
	
	/**
	 * Setting firstTime makes refreshInBackground skip the cache check. LoadWeb then omits
	 * "resume" and also saves the response as the launch config.
	 */
	public void restart(){
		firstTime = true;
		refreshInBackground();
	}

	public void setupTab(final JSONObjectUtility menu) {

		mFragments = new Stack<Fragment>();  
		
		Stack<JSONObjectUtility> icons= new Stack<JSONObjectUtility>();
		
    	for (int i = 0; i < menu.getJSONArray("items").length(); i++) {
    		JSONObjectUtility currentItem = menu.getJSONObjectAt("items",i);
    		
    		JSONObjectUtility header = currentItem.getJSONObject("header");
    		JSONObjectUtility img = currentItem.getJSONObject("img");
    		ImageView imageView = new ImageView(activity);
    		JSONObjectUtility action = currentItem.getJSONObjectAt("actions",0);
    		

    		// Each tab's fragment comes from the item's first action. Its icon goes onto a
    		// parallel stack in the same order.
    		BaseFragment fragment = activity.GenerateFragment(action);
    		mFragments.push(fragment); 
    		fragment.name = currentItem.getString("name");
    		
    		icons.push(img);
    	}

        adapter =  new ViewPagerAdapter(getSupportFragmentManager(),mFragments);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Up to ten pages on each side stay alive, so switching between tabs does not rebuild
        // their fragments.
        pager.setOffscreenPageLimit(10);

        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        
        
        // View elevation exists only from API 21 onward.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
        	tabs.setElevation(toolbar.getElevation());
        }

       tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.parseColor(config.getString("tabSelectedColor"));
            }
        });
       tabs.setBackgroundDrawable(new ColorDrawable(Color.parseColor(config.getString("tabColor"))));
       tabs.setTabSelectedColor(config.getString("tabSelectedColor"));
       tabs.setIconResourceArray(icons);

       // The first tab's header is shown at start, so the menu needs at least one item.
       toolbar.setTitle(menu.getJSONObjectAt("items",0).getJSONObject("header").getString("text"));

       
       tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    	    @Override
    	    public void onPageScrollStateChanged(int state) { 
    	    }
    	    @Override
    	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
   	    }
    	    @Override
    	    public void onPageSelected(int position) {
    	    	// The page index is also used as the index into the menu items, which works
    	    	// because the fragments were pushed in item order.
    	    	JSONObjectUtility text = menu.getJSONObjectAt("items",position).getJSONObject("header");
    	    	toolbar.setTitle(text.getString("text"));
    	    }
    	});
      

        tabs.setViewPager(pager);
 
	}

	/**
	 * Returns the stored registration id only when one is stored, it was saved under the current
	 * app version code, and it has not expired. Otherwise it returns an empty string. For example,
	 * a stored version of 4 against a current version of 5 gives an empty string.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {     
			registrationId = "";
		} else {
			// When no version is stored, Integer.MIN_VALUE is used, so the check fails against any
			// ordinary version code.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion||isRegistrationExpired()) {

				registrationId = "";
			}
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * The version code comes from the app's own package info. A lookup failure is thrown again as
	 * a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * This reads the context field, so that field must be assigned first.
	 */
	private boolean isRegistrationExpired() {
		final SharedPreferences prefs = getGCMPreferences(context);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * On a worker thread, this gets the GCM instance if there is none yet and registers with
	 * SENDER_ID. It then posts a "registerPushNotification" action carrying the new id. The id is
	 * saved locally only when the server returns a response with data.
	 */
	private void registerBackground() {
		AsyncTask<Void, Integer, String> task  = new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);

					msg = "Device registered, registration id=" + regid;
					JSONObjectUtility action = new JSONObjectUtility();
					try {
						action.data.put("action","registerPushNotification");	
						action.data.put("return",regid);
						JSONObjectUtility response =  activity.postData(action,null);
						if (response != null && response.data != null) 
							setRegistrationId(context,regid);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		};
		task.execute(null, null, null);		
	}
	
	/**
	 * Saves the id together with the current version code and an expiry one week from now. commit
	 * writes synchronously.
	 */
	private void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;


		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.commit();
	}

	@Override
	protected void onNewIntent(Intent intent){
		if (intent.getExtras() != null && intent.getExtras().containsKey("id")) {
			pushNotificationID = intent.getExtras().getString("id");	
		}
		else {
			pushNotificationID = "";
		}
	}
	
   	@Override
  	public void onSaveInstanceState(Bundle savedInstanceState) {
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MainActivity.currentActivity = null;
    }

    
    @Override
    protected void onResume() {
    	super.onResume();
    	MainActivity.currentActivity = this;
		startTime = System.currentTimeMillis();
		refreshInBackground();
    }
   
    /**
     * firstTime is cleared before anything else, so later refreshes go through the cache check.
     */
    private void loadData(){
    	firstTime = false;
    	defaultAspectRatio = Config.getAppSettings(activity).getFloat("defaultAspectRatio");
    	SetupToolBar();
 		runActions(config.getJSONArray("onOpen"),null);
	    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
    }
    
    
    public void refreshInBackground(){
		// Times are in seconds. For example, with cacheDate 1000, now 1300 and refreshInterval
		// 600, lapsed is 300, so the reload is skipped. A lapsed value of 0 or less, such as after
		// the clock moves back, forces a reload.
		if (!firstTime && pushNotificationID.equalsIgnoreCase("")) {
			long now =   System.currentTimeMillis()/ 1000L;
			long lapsed  =  now- config.getLong("cacheDate");
			long refreshInterval  = config.getLong("refreshInterval");
			if ((lapsed > 0) && (lapsed < refreshInterval))
				return;
		}
		ConnectionDetector cd = new ConnectionDetector(MainActivity.this);	 
		if (cd.isConnectingToInternet()) {
			LoadWeb loadWebTask = new LoadWeb(); 
			loadWebTask.execute();
			// The connection state is marked true as soon as the task starts, not when it
			// finishes.
			activity.updateConnection(true);
		} else {
			new DialogConnectionError(activity) {      
					@Override
					 public void yes() {
						 refreshInBackground(); 
					 }
			};
		}
	}
     
    
    private class LoadWeb extends
	AsyncTask<Void, Integer, JSONObjectUtility> {
    	@Override
    	protected void onPreExecute() {
    	}

    	@Override
    	protected JSONObjectUtility doInBackground(Void... arg0){
    		JSONObjectUtility result = null;
    		try { 
    			JSONObjectUtility action = new JSONObjectUtility();

    			// A waiting push id is sent once as "return2" and then cleared.
    			if (!pushNotificationID.equalsIgnoreCase("")) {
    				action.data.put("return2",pushNotificationID);
    				pushNotificationID = "";
    			}

    			// Every load after the first one is marked "resume".
    			if (!firstTime)
    				action.data.put("return","resume");

    			action.data.put("action","getConfig");
    			result =  activity.postData(action, null);	
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return result;
    	}
    	
    	@Override
    	protected void onPostExecute(JSONObjectUtility result) {
    		if (result != null && result.data != null) {
	    		try {
	    			long now = System.currentTimeMillis()/ 1000L;
	    			// The response is stamped in seconds, which is the unit refreshInBackground
	    			// compares against.
	    			result.data.put("cacheDate",now);
	    		} catch (Exception e){}

	    		config = result;
    			// The response is saved as the current config. On the first load it is also saved
    			// under the launch config name.
    			Config.setPreference(activity,Config.configFile,Config.configName,config.data.toString());
    			
				Config.appSettings = result;
    			    			
    			if (firstTime)
    				Config.setPreference(activity,Config.configFile,Config.configLaunchName,config.data.toString());
    			
    			// loadData runs before the push setup and orientation change below.
    			loadData();
    			
    			SENDER_ID = config.getString("GCM");
    			
    			// The context must be set before getRegistrationId, because isRegistrationExpired
    			// reads this field.
    			context = getApplicationContext();
    			regid = getRegistrationId(context);
    			// Registration runs when the server reports no pushID or when there is no valid
    			// local id.
    			if (config.getString("pushID").equalsIgnoreCase("") || regid.length() == 0) {
    				registerBackground();
    			} 
    			
    			try {
    				// An orientation of 1 follows the sensor. Any other value, or a failed read,
    				// locks the screen to portrait.
    				if (config.getInt("orientation") ==1)
    					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    				else 
    					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			} catch (Exception e) {
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			}
    			
    		} else {
    			// A null response or one without data brings up the retry dialog.
    			new DialogUnknownError(activity) {      
    				@Override
    				 public void yes() {
    					refreshInBackground(); 
    				 }
    	   	   };
    		}
    	}
    }
}
