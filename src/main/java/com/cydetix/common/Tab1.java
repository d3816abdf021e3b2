/*
 * Inflates the tab_1 layout as the fragment's view without attaching it, since the fragment
 * manager adds the view to the container itself.
 */
package com.cydetix.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Tab1 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_1, container, false);
	}
}
