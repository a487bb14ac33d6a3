/*
 * Stand-in for the Cocos2d-x engine's Java side: the engine activity. It sits on the platform's
 * com.lannoria.basic.BaseActivity (GameActivity uses BaseActivity's members). The engine's GL view is not
 * rebuilt: init() sets a plain FrameLayout as the content (above the sliding menu) and returns it.
 */
package org.cocos2dx.lib;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannoria.basic.BaseActivity;

/**
 * 引擎Activity
 */
public class Cocos2dxActivity extends BaseActivity {

	/**
	 * 建立引擎的根View并设为内容
	 */
	public FrameLayout init() {
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(frameLayout);
		return frameLayout;
	}
}
