/*
 * Shared base for the app's screens. runActions dispatches each server-sent action by its name: it
 * opens a page screen, sets up or refreshes the main screen's tabs, restarts the main screen, or
 * stores toolbar data on a fragment. GenerateFragment turns an action into a catalog, wall or web
 * fragment that carries the action as its argument. The other helpers read the cached config
 * (translations, commands, parsers) and style views from JSON fields, where an empty string or a
 * zero leaves the view's own default.
 */
package com.cydetix.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URL;

import org.json.JSONArray;

/**
 * The screens' shared state and helpers: runs the server's actions, builds fragments for them,
 * talks to the server and styles views from their JSON.
 */
public class BaseActivity extends AppCompatActivity {

	public BaseActivity activity;
	public ViewGroup baseView;
	public JSONObjectUtility config;
	public Toolbar toolbar;
	public int topPadding = 0;
	public String pushNotificationID = "";
	public boolean firstTime = true;
	public float defaultAspectRatio;
	public BaseFragment activeFragment;
	public BaseFragment currentDialog;
	boolean connected;

	public void runActions(JSONArray actions, BaseFragment fragment) {
		for (int i = 0; i < actions.length(); i++) {
			// optJSONObject gives null for an entry that is not an object; every key of such an
			// entry then reads as "", so runAction matches no name and does nothing.
			runAction(new JSONObjectUtility(actions.optJSONObject(i)), fragment);
		}
	}

	/**
	 * setupTab, refreshTab and restart act on the main screen while it is resumed.
	 */
	public void runAction(JSONObjectUtility action, BaseFragment fragment) {
		String name = action.getString("action");
		MainActivity main = MainActivity.currentActivity;
		if (name.equalsIgnoreCase("getPage")) {
			Intent intent = new Intent(this, CartConnectActivity.class);
			// The whole action travels as JSON text under the "action" extra.
			intent.putExtra("action", action.data.toString());
			startActivity(intent);
		} else if (name.equalsIgnoreCase("setupTab") && main != null) {
			main.setupTab(action.getJSONObject("p"));
		} else if (name.equalsIgnoreCase("refreshTab") && main != null) {
			BaseFragment tab = main.refreshTab(action);
			if (tab != null) {
				tab.refreshInBackground();
			}
		} else if (name.equalsIgnoreCase("restart") && main != null) {
			main.restart();
		} else if (name.equalsIgnoreCase("actionBar") && fragment != null) {
			// The data is kept on the fragment, then the options menu is invalidated so that it
			// gets built again.
			fragment.actionBarData = action;
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The action's mode picks the fragment: 10 a catalog, 20 a wall, anything else a web page.
	 */
	public BaseFragment GenerateFragment(JSONObjectUtility action) {
		BaseFragment fragment;
		// A missing or non-numeric mode reads as 0, so it gives a web page.
		if (action.getInt("mode") == 10) {
			fragment = new CatalogFragment();
		} else if (action.getInt("mode") == 20) {
			fragment = new WallFragment();
		} else {
			fragment = new WebViewFragment();
		}
		Bundle arguments = new Bundle();
		arguments.putString("action", action.data.toString());
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Posts the action to the server. Runs on worker threads; the answer's data is null on failure.
	 */
	public JSONObjectUtility postData(JSONObjectUtility action, BaseFragment fragment) {
		// A non-2xx status or an exception makes downloadString return "", which the String
		// constructor cannot parse.
		return new JSONObjectUtility(JSONObjectUtility.downloadString(getString(R.string.server_url), "POST", action.data.toString()));
	}

	public String translate(String text) {
		String translation = Config.getAppSettings(this).getJSONObject("translations").getString(text);
		// Example: with translations {"Cancel":"Non"}, "Cancel" gives "Non" and "Retry" gives
		// "Retry". A text mapped to "" also falls back to itself.
		return translation.equals("") ? text : translation;
	}

	public void configText(TextView view, JSONObjectUtility json, BaseFragment fragment) {
		view.setText(json.getString("text"));
		if (!json.getString("color").equals("")) {
			view.setTextColor(Color.parseColor(json.getString("color")));
		}
		if (json.getFloat("size") > 0) {
			// Sizes are in scaled pixels, so they follow the user's font scale; a size of 0 or a
			// missing size keeps the layout's size.
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, json.getFloat("size"));
		}
	}

	public void configImage(ImageView view, JSONObjectUtility json, BaseFragment fragment) {
		if (json.getString("url").equals("")) {
			// GONE takes no space, and no image request is made.
			view.setVisibility(View.GONE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		if (view instanceof AspectRatioImageView) {
			// Ratio is height over width: width 200 and height 100 give 0.5, so a view 400 px wide
			// measures 200 px tall. A missing height gives ratio 0, which measures like a plain
			// ImageView.
			float width = json.getFloat("width");
			((AspectRatioImageView) view).setRatio(width > 0 ? json.getFloat("height") / width : defaultAspectRatio);
		}
		Picasso.with(this).load(formatImageURL(json.getString("url"))).into(view);
	}

	public void configListItem(View view, JSONObjectUtility item) {
		if (!item.getString("backgroundColor").equals("")) {
			view.setBackgroundColor(Color.parseColor(item.getString("backgroundColor")));
		}
	}

	/**
	 * padding is [left, top, right, bottom] in dp.
	 */
	public void setPadding(View view, JSONArray padding) {
		// An empty array leaves the padding as it is. A shorter array gives 0 for the missing
		// sides, since optInt defaults to 0: [8,4] at density 2 gives 16, 8, 0, 0.
		if (padding.length() > 0) {
			view.setPadding(Config.dipTopx(this, padding.optInt(0)), Config.dipTopx(this, padding.optInt(1)),
					Config.dipTopx(this, padding.optInt(2)), Config.dipTopx(this, padding.optInt(3)));
		}
	}

	/**
	 * A relative URL is resolved against the server's address; an absolute one stays.
	 */
	public String formatImageURL(String url) {
		try {
			// Resolved like a link: with a server address ending in /api/, "img/a.png" lands under
			// /api/, "/a.png" lands at the host's root, and a url that has its own scheme is kept.
			return new URL(new URL(getString(R.string.server_url)), url).toString();
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * A config command whose url begins this url has its actions run instead of the load.
	 */
	public boolean needSpecialHandling(String url, BaseFragment fragment) {
		JSONObjectUtility command = findByURL("commands", url);
		if (command == null) {
			return false;
		}
		runActions(command.getJSONArray("actions"), fragment);
		return true;
	}

	public boolean hasParser(String url) {
		return findByURL("parsers", url) != null;
	}

	private JSONObjectUtility findByURL(String list, String url) {
		JSONObjectUtility settings = Config.getAppSettings(this);
		// Entries are checked in order and the first match wins. An entry with an empty url is
		// skipped, because every url starts with "".
		for (int i = 0; i < settings.getJSONArray(list).length(); i++) {
			JSONObjectUtility entry = settings.getJSONObjectAt(list, i);
			if (!entry.getString("url").equals("") && url.startsWith(entry.getString("url"))) {
				return entry;
			}
		}
		return null;
	}

	public JSONObjectUtility getCommand(String name) {
		JSONObjectUtility settings = Config.getAppSettings(this);
		for (int i = 0; i < settings.getJSONArray("commands").length(); i++) {
			JSONObjectUtility command = settings.getJSONObjectAt("commands", i);
			// Names must match exactly, case included; the result is null when no command has the
			// name.
			if (command.getString("name").equals(name)) {
				return command;
			}
		}
		return null;
	}

	/**
	 * config must be set, and the layout holding tool_bar must be in place, before this runs.
	 */
	public void SetupToolBar() {
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (!config.getString("tabColor").equals("")) {
			toolbar.setBackgroundColor(Color.parseColor(config.getString("tabColor")));
		}
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	public void updateConnection(boolean connected) {
		this.connected = connected;
	}
}
