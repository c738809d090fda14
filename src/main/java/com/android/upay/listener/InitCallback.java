/*
 * Lets the game learn whether SDK start-up succeeded or failed.
 */
package com.android.upay.listener;

/**
 * 初始化的结果, 由游戏实现
 */
public interface InitCallback {
	void onInitSuccess();

	void onInitFailed();
}
