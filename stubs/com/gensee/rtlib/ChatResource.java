/*
 * 替身: 代替 Gensee SDK 的 ChatResource（没有仓库提供该 SDK）。
 * 聊天资源与离线下载无关，这里什么也不做。
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
