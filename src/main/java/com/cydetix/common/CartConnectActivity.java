/*
 * Shows a single fragment built from a JSON "action" passed in the launching intent. onCreate
 * loads the layout, the app settings and the toolbar, and makes the toolbar's navigation icon act
 * as back. It then adds the generated fragment to fragment_frame. onResume applies the action's
 * title once, on its first run.
 */
package com.cydetix.common;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public class CartConnectActivity extends BaseActivity{
	
	public static CartConnectActivity currentActivity = null;
	JSONObjectUtility action;
	Bundle savedInstanceState;
	boolean firstRun=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cartconnect);
		// baseView is the window's content root, and activity refers to this instance; both are
		// used by BaseActivity helpers.
		baseView = (ViewGroup)findViewById(android.R.id.content);
		activity = this;
		this.savedInstanceState = savedInstanceState;
		action = new JSONObjectUtility(getIntent().getStringExtra("action"));
		// The app settings must be loaded before SetupToolBar and GenerateFragment run, since both
		// follow in this order.
		config =  Config.getAppSettings(activity);
		SetupToolBar();
		//Make toolbar back button functional
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Add the fragment generated for this action, unless it was restored with the saved state
		if (savedInstanceState != null) return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_frame,activity.GenerateFragment(action));
		ft.commit();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(firstRun){
			// firstRun is cleared before the title is applied, so later resumes keep whatever
			// title the fragment has set since.
			firstRun = false;
			// An empty title leaves the action bar's current title unchanged.
			if(!action.getString("title").equalsIgnoreCase("")){
				activity.setActionBarTitle(action.getString("title"));
			}
		}
	}
}
