package com.cydetix.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Stack;

/**
 * Shows the given fragments in order, one page each. FragmentPagerAdapter keeps the same
 * fragment instances (detached, not destroyed), so the Stack stays the list of live pages.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	Stack<Fragment> fragments;

	public ViewPagerAdapter(FragmentManager fm, Stack<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
