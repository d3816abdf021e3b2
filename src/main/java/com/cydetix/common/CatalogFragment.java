/*
 * Shows a catalog as a list whose adapter depends on the "listType" value in the fragment's data,
 * and keeps the scroll position when the data reloads. onCreateView inflates the layout, finds the
 * list and adds a scroll listener that lowers loadCount. loadData counts the call, reads the
 * current scroll position, builds a grid, product or plain catalog adapter from the "items" array,
 * and then restores the position. customize then sets the list divider from the data.
 */
package com.cydetix.common;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class CatalogFragment extends BaseFragment {
	ListView listView;


	public CatalogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		baseView = (ViewGroup) inflater.inflate(R.layout.catalog_activity, container,
				false);
		listView = (ListView)baseView.findViewById(R.id.catalog_list);
		
		// The top padding comes from the activity. loadData takes it off the saved scroll offset.
		listView.setPadding(0, activity.topPadding, 0,0);
		// The root view gets a white background, and customize makes the list itself transparent
		// so the root's color shows through.
		baseView.setBackgroundColor(Color.WHITE);
		
	    // When the user starts a touch scroll, any loadCount above 1 drops back to 1. For example,
	    // after three loads a touch scroll sets it to 1. Fling and idle states change nothing.
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            switch (scrollState) {
	                case SCROLL_STATE_TOUCH_SCROLL:
	                    if (loadCount >1) {
	                    	loadCount = 1;
	                    }
	                    break;
	                case SCROLL_STATE_FLING:
	                    break;
	                case SCROLL_STATE_IDLE:
	                    break;
	            }
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	    });
		return baseView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		// firstRun limits this height change to the first resume.
		if (firstRun) {
			firstRun = false;
			// In dialog mode, the root and the list both wrap their content, so the dialog sizes
			// itself to the rows.
			if (isDialog) {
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
		// The count goes up before the try, so a load that fails is still counted.
		loadCount++;
		// Any exception in the block below is thrown away, and the list keeps the adapter it
		// already had.
		try {
			super.loadData();
			
			// The position is read before setAdapter, because a new adapter resets the list to the
			// top.
			int index = listView.getFirstVisiblePosition();
		    View v = listView.getChildAt(0);
		    // Before the first load there are no child views, so the offset is 0.
		    int top = (v == null) ? 0 : v.getTop();
			
			
			if (data.getString("listType").equalsIgnoreCase("grid")){
				int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
				float density = this.getResources().getDisplayMetrics().density;
				float dpWidth = screenWidth / density;	
				
				 try {
					 JSONObjectUtility firstItem = new JSONObjectUtility(data.getJSONArray("items").getJSONObject(0));
					 // Items per row is the screen width in dp divided by the first item's width
					 // plus padding entries 0 and 2, cut to an int. For example, 1080 px at
					 // density 3 is 360 dp, and 360 / (100 + 10 + 10) gives 3.
					 int itemPerRow = (int)( dpWidth / (firstItem.getInt("width") + firstItem.getJSONArray("padding").getInt(0) + firstItem.getJSONArray("padding").getInt(2)));
					 // If there are no items or a field is missing, the exception is printed,
					 // itemPerRow is not set, and the grid adapter is still built.
					 data.data.put("itemPerRow",itemPerRow);
				} catch (Exception e) {e.printStackTrace();}
				 
				listView.setAdapter(new CatalogAdapter_Grid(activity, this, data,data.getJSONArray("items")));
		     }
			else if (data.getString("listType").equalsIgnoreCase("product")) {
				listView.setAdapter(new ProductAdapter(activity, this, data,data.getJSONArray("items")));
			}
		     else {
		    	listView.setAdapter(new CatalogAdapter(activity, this, data,data.getJSONArray("items")));
		    }
			// The saved child top includes the list padding, which setSelectionFromTop adds again.
			listView.setSelectionFromTop(index, top - listView.getPaddingTop());
			customize();
		} catch (Exception e) {
		}
	}
	public void customize() {
		super.customize();
		// Color.parseColor throws on a malformed "dividerColor", which ends the enclosing loadData
		// silently.
		listView.setDivider(new ColorDrawable(
				Color.parseColor(data.getString("dividerColor"))
				));
		// The divider height comes in dp and is converted to pixels.
		listView.setDividerHeight(Config.dipTopx(activity,data.getInt("dividerHeight")));
		listView.setBackgroundColor(Color.TRANSPARENT);
	}

		
}
