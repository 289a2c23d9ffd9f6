// Stand-in for the VOD SDK's download entry (no registry serves the SDK).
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

	/** The stand-in reads no metadata, so a recording is known by its id. */
	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}
}
