/*
 * 替身: 代替 Gensee SDK 的下载列表项（没有仓库提供该 SDK）。
 * 主题和昵称取自 vodId，长度是下载到的字节数。
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	final String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}
}
