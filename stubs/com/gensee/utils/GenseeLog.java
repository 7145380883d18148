/*
 * 替身: 代替 Gensee SDK 的 GenseeLog（没有仓库提供该 SDK），经 android.util.Log 输出。
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
