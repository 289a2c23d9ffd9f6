/*
 * Holds one download record, with both fields empty strings until they are set.
 */
package com.solvito.tiku.json;

/**
 * A recorded lecture's download record as the app stores it: status is the decimal string of the
 * downloader's status, localPath the downloaded file.
 */
public class LiveVod {

	public String status = "";

	public String localPath = "";
}
