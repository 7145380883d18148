/*
 * 替身: 代替 Gensee SDK 的下载状态（没有仓库提供该 SDK）。
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	START, BEGIN, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
