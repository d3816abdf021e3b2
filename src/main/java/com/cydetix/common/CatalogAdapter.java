/*
 * List adapter that draws each JSON object in jsonArray as one row, choosing the layout by the
 * item's "type". Type 1 gives a single button, type 3 gives a centred progress bar that runs the
 * item's actions once, and any other type gives a catalog row with image, icon, header and
 * description. Styling goes through BaseActivity's configText, configImage, setPadding and
 * configListItem. Click listeners run the item's "actions" in order through runAction with the
 * owning fragment. Each branch builds a new view instead of reusing convertView.
 */
package com.cydetix.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogAdapter extends BaseAdapter implements ListAdapter{

	private final JSONArray jsonArray;
	private final JSONObjectUtility jsonObject;
	private final BaseActivity activity;
	private final BaseFragment fragment;
	public long selectedItemID = -1;
	/**
	 * One progress bar is shared by every type 3 row. It is detached from its previous parent
	 * before being added again, because a view can have only one parent.
	 */
	ProgressBar progressBar;
	public CatalogAdapter(BaseActivity activity, BaseFragment fragment, JSONObjectUtility jsonObject, JSONArray jsonArray) {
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
		return jsonArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		getItem(position);
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			final JSONObjectUtility currentItem = new JSONObjectUtility(getItem(position));
			if(currentItem.getInt("type") == 1){
				LayoutInflater inflater;
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.button, null);
				Button button = (Button)convertView.findViewById(R.id.button1);
				activity.configText(button, currentItem.getJSONObject("header"), fragment);
				// A type 1 button whose "actions" array is empty gets no click listener.
				if(currentItem.getJSONArray("actions").length() > 0){
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							for(int j=0;j<currentItem.getJSONArray("actions").length();j++){
								activity.runAction(currentItem.getJSONObjectAt("actions",j), fragment);
							}
						}
					});
				}
			}
			else if(currentItem.getInt("type") == 3){
				if(progressBar==null) progressBar = new ProgressBar(activity);
				else if(progressBar.getParent() != null) ((ViewGroup)progressBar.getParent()).removeView(progressBar);
				convertView = new FrameLayout(activity);
				activity.setPadding(convertView, currentItem.getJSONArray("padding"));
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
				((FrameLayout)convertView).addView(progressBar,layoutParams);
				// Actions run only while "selected" is false. The flag is set before they run, so
				// a later getView that sees it skips them.
				if(!currentItem.getBoolean("selected")){
					currentItem.data.put("selected",true);
					activity.runActions(currentItem.getJSONArray("actions"), fragment);
				}
			}
			else{
				LayoutInflater inflater;
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.catalog_item, null);
				activity.setPadding(convertView, currentItem.getJSONArray("padding"));
				TextView customButtonText = (TextView)convertView.findViewById(R.id.customButtonText);
				TextView description = (TextView)convertView.findViewById(R.id.description);
				AspectRatioImageView customButtonImage = (AspectRatioImageView)convertView.findViewById(R.id.customButtonImage);
				AspectRatioImageView btnEdit = (AspectRatioImageView)convertView.findViewById(R.id.btnEdit);
				activity.configImage(customButtonImage, currentItem.getJSONObject("img"), fragment);
				activity.configImage(btnEdit, currentItem.getJSONObject("icon"), fragment);
				activity.configText(customButtonText, currentItem.getJSONObject("header"), fragment);
				activity.configText(description, currentItem.getJSONObject("description"), fragment);
				activity.configListItem(convertView, currentItem);
				// Rows with actions become clickable; rows without actions are explicitly marked
				// non-clickable.
				if(currentItem.getJSONArray("actions").length() > 0){
					convertView.setClickable(true);
					convertView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							for(int j=0;j<currentItem.getJSONArray("actions").length();j++){
								activity.runAction(currentItem.getJSONObjectAt("actions",j), fragment);
							}
						}
					});
				}
				else{
					convertView.setClickable(false);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// If an exception occurs, this returns whatever convertView holds at that point, which may
		// be the recycled view or a partly configured one.
		return convertView;
	}
}
