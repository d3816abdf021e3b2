package com.cydetix.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Stack;

public class TabbedActivity extends BaseActivity {
  
    Toolbar toolbar;                              // Declaring the Toolbar Object

    ViewPager pager;
    ViewPagerAdapter adapter;
    SlidingTabLayout tabs;
    CharSequence Titles[]={"Home","Events"};
    Stack<Fragment> mFragments;
    Stack<Drawable> mIcons;
    
    /**
     * Resources.getDrawable(int) is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_tabbed);
        
        // Three tabs are created, each a new Tab1. Stack.push appends, so index 0 is the first
        // pushed. mIcons is filled in the same order and to the same length.
        mFragments = new Stack<Fragment>();
        mFragments.push(new Tab1());
        mFragments.push(new Tab1());
        mFragments.push(new Tab1());
        
        mIcons = new Stack<Drawable>();
        mIcons.push( getResources().getDrawable(android.R.drawable.ic_menu_camera));
        mIcons.push( getResources().getDrawable(android.R.drawable.ic_menu_camera));
        mIcons.push( getResources().getDrawable(android.R.drawable.ic_menu_camera));
        
        setupTab(mIcons, mFragments);
    }
    
	@SuppressWarnings("deprecation")
	private void setupTab(Stack<Drawable> icons, Stack<Fragment> fragments) {
        
        mFragments = fragments;
        mIcons = icons;

        toolbar = (Toolbar) findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object
        // The toolbar must be the action bar for the inflated options menu to show in it.
        setSupportActionBar(toolbar);                    // Setting toolbar as the ActionBar with setSupportActionBar() call
         
        // Creating the ViewPagerAdapter and passing the Fragment Manager and the fragments for the tabs
        adapter =  new ViewPagerAdapter(getSupportFragmentManager(), mFragments);

        // Assigning the ViewPager View
        pager = (ViewPager) findViewById(R.id.pager);

        
        // Setting the adapter on the ViewPager
        pager.setAdapter(adapter);

        // Assigning the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);

        
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width


        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
        	
            @Override
            public int getIndicatorColor(int position) {
                return Color.WHITE;
            }
            
        });
        
        tabs.setBackgroundColor(Color.RED);        
        toolbar.setBackgroundColor(Color.RED);
        toolbar.setTitleTextColor(Color.WHITE);
        
        // setStatusBarColor exists only from API 21. Calling it on older devices would fail with
        // NoSuchMethodError.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	getWindow().setStatusBarColor(Color.RED);
        }

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
    }

   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything. Other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
