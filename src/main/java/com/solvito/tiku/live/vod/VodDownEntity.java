/*
 * Serializable list item carrying one recording's id, subject, status code, percent and byte
 * length.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 类描述: 发给下载界面的录制件下载项
 */
public class VodDownEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
