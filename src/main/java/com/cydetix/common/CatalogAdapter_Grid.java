/*
 * Adapter that packs items into horizontal LinearLayout rows of itemPerRow cells, where itemPerRow
 * is read from jsonObject. Row count and bounds come from jsonArray, while the cells are read from
 * jsonObject's "items" array, so both must describe the same list. Type 3 items show a shared
 * progress bar and run their actions once; all other items become vertical custom buttons styled
 * through BaseActivity. Every cell gets weight 1 and a width of 0, so the cells in a row share its
 * width evenly.
 */
package com.cydetix.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogAdapter_Grid extends BaseAdapter implements ListAdapter{

	private final JSONArray jsonArray;
	private final JSONObjectUtility jsonObject;
	private final BaseActivity activity;
	private final BaseFragment fragment;
	ProgressBar progressBar;
	public CatalogAdapter_Grid(BaseActivity activity, BaseFragment fragment, JSONObjectUtility jsonObject, JSONArray jsonArray) {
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
		// Counts rows, not items. For example, 7 items at 3 per row give ceil(7/3) = 3 rows.
		return (int)Math.ceil((double)jsonArray.length()/(double)jsonObject.getInt("itemPerRow"));
	}

	@Override
	public JSONObject getItem(int position) {
		return jsonArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		getItem(position);
		return position;
	}

	@Override
	public boolean isEnabled(int position){
		// The rows themselves are never enabled, so clicks only reach the listeners on the
		// individual cells.
		return false;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			// A recycled row is reused, but its old cells are removed before refilling.
			if(convertView==null){
				convertView = new LinearLayout(activity);
				((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
			}
			((LinearLayout)convertView).removeAllViews();
			for(int i=0;i<jsonObject.getInt("itemPerRow");i++){
				// The item index is itemPerRow*position+i. For example, with 3 per row, row 2 and
				// cell 1 give index 7; with 7 items, 7 is not below 7, so a placeholder is added.
				if(jsonObject.getInt("itemPerRow")*position+i<jsonArray.length()){
					final JSONObjectUtility currentItem = new JSONObjectUtility(jsonObject.getJSONArray("items").getJSONObject(jsonObject.getInt("itemPerRow")*position+i));
					if(currentItem.getInt("type") == 3){
						// One progress bar is shared by all type 3 cells and is detached from its
						// old parent before being added again.
						if(progressBar==null) progressBar = new ProgressBar(activity);
						else if(progressBar.getParent() != null) ((ViewGroup)progressBar.getParent()).removeView(progressBar);
						FrameLayout wrapper = new FrameLayout(activity);
						activity.setPadding(wrapper, currentItem.getJSONArray("padding"));
						wrapper.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));

						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
						wrapper.addView(progressBar,layoutParams);
						// The item's actions run only while "selected" is false, and the flag is
						// set before they run so a redraw that sees it skips them.
						if(!currentItem.getBoolean("selected")){
							currentItem.data.put("selected",true);
							activity.runActions(currentItem.getJSONArray("actions"), fragment);
						}
						((LinearLayout)convertView).addView(wrapper);
					}
					else{
						LayoutInflater inflater;
						inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View customButton = inflater.inflate(R.layout.custom_button_vertical, null);
						TextView customButtonText = (TextView)customButton.findViewById(R.id.customButtonText);
						AspectRatioImageView customButtonImage = (AspectRatioImageView)customButton.findViewById(R.id.customButtonImage);
						activity.configImage(customButtonImage, currentItem.getJSONObject("img"), fragment);
						activity.configText(customButtonText, currentItem.getJSONObject("header"), fragment);
						activity.setPadding(customButton, currentItem.getJSONArray("padding"));
						activity.configListItem(customButton, currentItem);
						// Only items with actions get a click listener; the rest remain as they
						// were inflated.
						if(currentItem.getJSONArray("actions").length() > 0){
							customButton.setClickable(true);
							customButton.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View view){
									for(int j=0;j<currentItem.getJSONArray("actions").length();j++){
										activity.runAction(currentItem.getJSONObjectAt("actions",j), fragment);
									}
								}
							});
						}
						ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
						customButton.setLayoutParams(params);
						((LinearLayout)convertView).addView(customButton);
					}
				}
				else{
					// Empty trailing cells keep the same weight, so a short last row lines up with
					// full rows.
					View placeHolder = new View(activity);
					ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
					placeHolder.setLayoutParams(params);
					((LinearLayout)convertView).addView(placeHolder);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// If an exception occurs, the row is returned with only the cells added before the
		// failure.
		return convertView;
	}
}
