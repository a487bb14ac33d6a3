/*
 * Runs the same engine activity as GameActivity, but after the parent's onCreate it sets mPid to
 * PROCESS_ANOTHER.
 */
package com.lannoria.basic;

import android.os.Bundle;

/**
 * 第二个引擎Activity, 运行在独立进程中; 与GameActivity交替启动以切换游戏或版本。
 */
public class GameActivity1 extends GameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置新的pid
		mPid = PROCESS_ANOTHER;
	}
}
