// Stand-in for Bugly's CrashReport (crash reporting service): reports nothing.
package com.tencent.bugly.crashreport;

public class CrashReport {

	public static void setUserId(String userId) {
	}
}
