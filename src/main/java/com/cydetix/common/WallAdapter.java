/*
 * Binds wall posts from a JSONArray to wall_item rows, using the same type 3 loader row, shared
 * ProgressBar and run-once "actions" guard as the product list. Each post is drawn on a rounded
 * background in its "backgroundColor", with an optional date formatted from a seconds "timestamp",
 * an optional main image, a linkified message, and a footer shown only for types 1 and 2. Because
 * rows are recycled, each optional part has its visibility set on every bind. An exception while
 * binding is printed and the partly filled row is returned.
 */
package com.cydetix.common;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallAdapter extends BaseAdapter implements ListAdapter {
    
	private final JSONArray jsonArray;
	private final JSONObjectUtility jsonObject;
	private final BaseActivity activity;
	private final BaseFragment fragment;

	public WallAdapter(BaseActivity activity, BaseFragment fragment, JSONObjectUtility jsonObject, JSONArray jsonArray) {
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
		getItem(position);
		return position;
	}
    
    /**
     * One loader per adapter, shared by every loader row.
     */
    ProgressBar progressBar;
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
	    	LayoutInflater inflater;

			if (convertView == null) {
				inflater = activity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.wall_item, null);
			}
		    
		    final JSONObjectUtility currentItem = new JSONObjectUtility(getItem(position));
		    
		    RelativeLayout wrapper = (RelativeLayout)convertView;
		    if (currentItem.getInt("type") == 3) { //Loader
		    	if (progressBar == null) {
		    		progressBar = new ProgressBar(activity);
		    	}
		    	//Add loader if not added
		    	if (wrapper.indexOfChild(progressBar) == -1) {
		    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		    								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		    		wrapper.addView(progressBar, layoutParams);
		    	}
		    	
		    	//run the loader's actions once
		    	if (currentItem.getBoolean("selected") == false) {
		    		currentItem.data.put("selected", true);
		    		activity.runActions(currentItem.getJSONArray("actions"), fragment);
		    	}
		    } else {
		    	//Remove loader if added
		    	if (wrapper.indexOfChild(progressBar) != -1) {
		    		wrapper.removeView(progressBar);
		    	}
		    }

		    // Here the item's padding applies to the whole row, not to an inner layout.
		    activity.setPadding(convertView, currentItem.getJSONArray("padding"));
		    
		    LinearLayout listItem = (LinearLayout)convertView.findViewById(R.id.listItem);
		    
            // A 10 dp radius converted to pixels for the screen density.
            int corner = Config.dipTopx(activity, 10);
		    // RoundRectShape takes eight outer radii, an x,y pair for each corner clockwise from
		    // top-left, so all four corners round equally.
		    float[] radius = new float[] {corner, corner, corner, corner, corner, corner, corner, corner};
		    
		    // Null inset and inner radii give a solid filled shape with no hole.
		    RoundRectShape rect = new RoundRectShape (radius, null, null);  
		    
		    ShapeDrawable bg = new ShapeDrawable(rect);
		    // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
		    // IllegalArgumentException on anything else, which the outer catch absorbs.
		    bg.getPaint().setColor(Color.parseColor(currentItem.getString("backgroundColor")));
		    listItem.setBackgroundDrawable(bg);
		   
		    TextView lblDate = (TextView)convertView.findViewById(R.id.lblDate);
		    TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
		    // LinkMovementMethod makes link spans in the text respond to taps.
		    lblTitle.setMovementMethod(LinkMovementMethod.getInstance());
		    TextView lblFooter = (TextView)convertView.findViewById(R.id.lblFooter);
		    lblFooter.setMovementMethod(LinkMovementMethod.getInstance());
		    
		    AspectRatioImageView imageView = (AspectRatioImageView)convertView.findViewById(R.id.logo);
		    AspectRatioImageView linkLogo = (AspectRatioImageView)convertView.findViewById(R.id.linkLogo);
		    
		    RelativeLayout layoutFooter = (RelativeLayout)convertView.findViewById(R.id.layoutFooter);
		    RelativeLayout layoutHeader = (RelativeLayout)convertView.findViewById(R.id.layoutHeader);

		    // A timestamp of 0 or below hides the date line.
		    if (currentItem.getLong("timestamp") > 0) {
		    	try {
		    		// The timestamp is in seconds; multiplying by 1000L in long arithmetic gives
		    		// milliseconds, so 60 becomes 60000.
		    		Date date = new Date(currentItem.getLong("timestamp") * 1000L);
   				
					// Year-month-day, full weekday name, 12-hour hour, minutes and an AM/PM
					// marker, in the device's default zone.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd EEEE h:mm aaa");
		    		df.setTimeZone(TimeZone.getDefault());
		    		
		    		// Styling comes from the "date" object first; the formatted text set next
		    		// replaces whatever text that applied.
		    		activity.configText(lblDate, currentItem.getJSONObject("date"), fragment);
		    		lblDate.setText(df.format(date));
		    	} catch (Exception e) {
		    		// Caught locally so a bad date still leaves the label visible and the rest of
		    		// the row bound.
		    		e.printStackTrace();
		    	}
		    	lblDate.setVisibility( View.VISIBLE );
		    } else {
		    	lblDate.setVisibility( View.GONE );
		    }

		    // An empty image url hides the main image.
		    if (!currentItem.getJSONObject("imgMain").getString("url").equalsIgnoreCase("")) {
		    	imageView.setVisibility( View.VISIBLE );
			    activity.configImage(imageView, currentItem.getJSONObject("imgMain"), fragment);
		    } else {
		    	imageView.setVisibility( View.GONE );
		    }

		    if (!currentItem.getJSONObject("message").getString("text").equalsIgnoreCase("")) {
				activity.configText(lblTitle, currentItem.getJSONObject("message"), fragment);
	    		lblTitle.setVisibility( View.VISIBLE );
	    		// Runs after configText so links are found in the text just set; Linkify.ALL
	    		// covers web addresses, email addresses, phone numbers and map addresses.
	    		Linkify.addLinks(lblTitle, Linkify.ALL);
	    		layoutHeader.setVisibility( View.VISIBLE );
		    } else {
		    	lblTitle.setVisibility( View.GONE );
		    	layoutHeader.setVisibility( View.GONE );
		    }

		    // Only types 1 and 2 carry a footer with a link logo and share text.
		    if (currentItem.getInt("type") == 1 || currentItem.getInt("type") == 2) {
	    		lblFooter.setMovementMethod(LinkMovementMethod.getInstance());
		    	if (!currentItem.getJSONObject("imgLink").getString("url").equalsIgnoreCase("")) {
				    activity.configImage(linkLogo, currentItem.getJSONObject("imgLink"), fragment);
			    } else {
			    	linkLogo.setVisibility( View.GONE );
			    }

				activity.configText(lblFooter, currentItem.getJSONObject("share"), fragment);
				
			    layoutFooter.setVisibility( View.VISIBLE );
		    } else {
			    layoutFooter.setVisibility( View.GONE );
		    }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
}
