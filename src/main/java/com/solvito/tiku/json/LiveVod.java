/*
 * Status and local path of one live_vod row, both empty strings until set.
 */
package com.solvito.tiku.json;

/**
 * 类描述: 录制件的下载记录
 */
public class LiveVod {

	public String status = "";
	public String localPath = "";
}
