/*
 * Backs a list with JSON objects from a JSONArray, inflating a product_item row per position and
 * filling its paddings, images and texts from the item's nested objects through the activity's
 * config helpers. An item whose "type" is 3 is a loader row: one ProgressBar kept by the adapter
 * is centred in it, and its "actions" run through the activity, guarded by a "selected" flag that
 * is set on the wrapped data first. Other rows with a non-empty "actions" array run each action in
 * order when tapped. An exception while binding is printed, and the view is returned as far as it
 * was filled.
 */
package com.cydetix.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductAdapter extends BaseAdapter implements ListAdapter {
    
	/**
	 * Row source; getCount is its length, and getItem reads entries by index.
	 */
	private final JSONArray jsonArray;
	private final JSONObjectUtility jsonObject;
	private final BaseActivity activity;
	private final BaseFragment fragment;

	public ProductAdapter(BaseActivity activity, BaseFragment fragment, JSONObjectUtility jsonObject, JSONArray jsonArray) {
		assert activity != null;
		assert fragment != null;
		assert jsonArray != null;
		assert jsonObject != null;

		this.jsonArray = jsonArray;
		this.jsonObject = jsonObject;
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// optJSONObject yields null for an index out of range or an entry that is not an object,
		// rather than throwing.
		return jsonArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		getItem(position);
		// Item ids are just positions.
		return position;
	}
    
    /**
     * A single loader view per adapter; it is moved into whichever row currently shows a type 3
     * item instead of being created per row.
     */
    ProgressBar progressBar;
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
	    	LayoutInflater inflater;

			if (convertView == null) {
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.product_item, null);
			}
		    final JSONObjectUtility currentItem = new JSONObjectUtility(getItem(position));
		    
		    // Assumes the product_item root is a RelativeLayout; any other root throws
		    // ClassCastException, which is caught below.
		    RelativeLayout wrapper = (RelativeLayout)convertView;
		    
		    if (currentItem.getInt("type") == 3) { //Loader
		    	
		    	if (progressBar == null) {
		    		progressBar = new ProgressBar(activity);
		    	}
		    	//Add loader if not added
		    	if (wrapper.indexOfChild(progressBar) == -1) {
		    		// A view may have only one parent and addView throws if it still has one, so
		    		// the loader is first detached from the recycled row that last held it.
		    		if (progressBar.getParent() != null) ((ViewGroup) progressBar.getParent()).removeView(progressBar);
		    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		    								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		    		wrapper.addView(progressBar, layoutParams);
		    	}
		    	
		    	//run the loader's actions once
		    	if (currentItem.getBoolean("selected") == false) {
		    		// The flag is set before the actions run, so a rebind of the same data while
		    		// they are running does not start them again.
		    		currentItem.data.put("selected", true);
		    		activity.runActions(currentItem.getJSONArray("actions"), fragment);
		    	}
		    } else {
		    	//Remove loader if added
		    	if (wrapper.indexOfChild(progressBar) != -1) {
		    		// Recycled rows that last showed the loader drop it here; before any loader
		    		// exists, indexOfChild(null) is -1 and nothing is removed.
		    		wrapper.removeView(progressBar);
		    	}
		    }
		    
		    RelativeLayout layoutMain = (RelativeLayout)convertView.findViewById(R.id.layoutMain);
            activity.setPadding(layoutMain, currentItem.getJSONArray("padding"));
		    
		    RelativeLayout layoutRightBottom = (RelativeLayout)convertView.findViewById(R.id.layoutRightBottom);
            // The icon and tag sub-objects carry their own padding arrays, separate from the
            // row's.
            activity.setPadding(layoutRightBottom, currentItem.getJSONObject("icon").getJSONArray("padding"));
		    
		    RelativeLayout layoutTag = (RelativeLayout)convertView.findViewById(R.id.layoutTag);
            activity.setPadding(layoutTag, currentItem.getJSONObject("tag").getJSONArray("padding"));
		    
		    TextView title = (TextView)convertView.findViewById(R.id.title);
		    TextView description = (TextView)convertView.findViewById(R.id.description);
		    TextView price = (TextView)convertView.findViewById(R.id.price);
		    TextView originalPrice = (TextView)convertView.findViewById(R.id.originalPrice);

		    AspectRatioImageView customButtonImage = (AspectRatioImageView)convertView.findViewById(R.id.customButtonImage);
		    AspectRatioImageView btnAddToCart = (AspectRatioImageView)convertView.findViewById(R.id.btnAddToCart);
		    AspectRatioImageView imgTag = (AspectRatioImageView)convertView.findViewById(R.id.imgTag);
		    
		    activity.configImage(customButtonImage, currentItem.getJSONObject("img"), fragment);
		    activity.configImage(btnAddToCart, currentItem.getJSONObject("icon"), fragment);
		    activity.configImage(imgTag, currentItem.getJSONObject("tag"), fragment);

		    activity.configText(title, currentItem.getJSONObject("header"), fragment);
		    activity.configText(description, currentItem.getJSONObject("description"), fragment);
		    activity.configText(price, currentItem.getJSONObject("price"), fragment);
		    activity.configText(originalPrice, currentItem.getJSONObject("originalPrice"), fragment);
		    
            activity.configListItem(convertView, currentItem);
            
            // Rows with no actions are marked not clickable.
            if (currentItem.getJSONArray("actions").length() > 0) {
	            convertView.setClickable(true);
	            convertView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View arg0) {
	            		// The array is re-read on each tap, and each action goes through runAction
	            		// one at a time, unlike the loader path, which passes the whole array to
	            		// runActions.
	            		for (int j = 0; j < currentItem.getJSONArray("actions").length(); j++) {
		            		activity.runAction(currentItem.getJSONObjectAt("actions", j), fragment);
	            		}
	                }
	            });
            } else {
            	convertView.setClickable(false);
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
}
