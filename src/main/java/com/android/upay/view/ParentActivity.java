/*
 * Base for SDK screens; back matches the onClick handler signature and closes the screen,
 * returning to the game.
 */
package com.android.upay.view;

import android.app.Activity;
import android.view.View;

/**
 * SDK 界面的基类
 */
public class ParentActivity extends Activity {
	/** 返回游戏 */
	public void back(View view) {
		finish();
	}
}
