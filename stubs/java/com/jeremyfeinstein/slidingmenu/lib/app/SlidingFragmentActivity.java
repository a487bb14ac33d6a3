/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app,
 * not served): a support-v4 FragmentActivity whose window content is a SlidingMenu; setBehindContentView()
 * puts the menu behind, setContentView(View) puts the content above.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 带侧边栏的Activity
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * 设置侧边栏(后层)的View
	 */
	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	/**
	 * 内容放在侧边栏的上层
	 */
	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}
}
