/*
 * Serializable value for one download entry, so a whole list of them can travel as a single Intent
 * extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One entry of the download list that LiveDownloadService broadcasts in its "vodentity" extra.
 */
public class VodDownEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public int getnStatus;

	public String getVodSubject;

	public int getnPercent;

	public String getDownloadId;

	public long getnLength;
}
