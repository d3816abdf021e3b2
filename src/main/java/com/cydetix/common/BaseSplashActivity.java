/*
 * Activity base that asks for a window with no title bar; this request must come before any
 * content view is set.
 */
package com.cydetix.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseSplashActivity extends Activity {

	private long splashDelay = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
