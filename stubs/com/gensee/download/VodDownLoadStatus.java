// Stand-in for the VOD SDK's download statuses (no registry serves the SDK).
package com.gensee.download;

public enum VodDownLoadStatus {
	START, BEGIN, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
