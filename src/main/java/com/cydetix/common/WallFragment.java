/*
 * Shows wall posts in a ListView, building a new WallAdapter from the "posts" array each time
 * loadData runs and restoring the scroll offset afterwards. State such as baseView, data,
 * loadCount, firstRun and isDialog is inherited from BaseFragment. Starting a touch scroll resets
 * loadCount to 1 when it is above 1.
 */
package com.cydetix.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class WallFragment extends BaseFragment {    
    
	ListView listView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		baseView = (ViewGroup)inflater.inflate(R.layout.wall_activity, group, false);
	
		listView = (ListView)baseView.findViewById(R.id.listView);

	    // Starts list content below the activity's top padding.
	    listView.setPadding(0, activity.topPadding, 0, 0);
	    
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            switch(scrollState) {
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
	            	break;
	            	
	            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
	            	if (loadCount > 1) {
	            		loadCount = 1;
	            	}
	            	break;
	            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
	            	break;
	            }
	        }

	        @Override
	        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
	    });
		
		return baseView;
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	
		//Adjust layout on the first resume only
		if (firstRun) {
			firstRun = false;

			//Size to content when shown as a dialog
			if (isDialog) {
				// On the first resume only, a dialog-hosted wall shrinks to its content instead of
				// keeping the layout's height.
				baseView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void loadData() {
		loadCount++;
		super.loadData();
		// Position and offset are captured before setAdapter, which returns the list to the top.
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		listView.setAdapter(new WallAdapter(activity, this, data, data.getJSONArray("posts")));

		// Child tops include the list's padding, while this offset is measured below it; with 50
		// px padding and a first child at 30 px, the row is restored at -20, still partly scrolled
		// off.
		listView.setSelectionFromTop(index, top - listView.getPaddingTop());
		
		customize();
	}
	
	@Override
	public void customize() {
		super.customize();

		// The divider height from the data is in dp and is converted to pixels.
		listView.setDividerHeight(Config.dipTopx(activity, data.getInt("dividerHeight")));
		listView.setBackgroundColor(Color.TRANSPARENT);
	}
}
