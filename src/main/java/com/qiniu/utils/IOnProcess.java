/*
 * Progress callback that receives the current and total amounts as longs.
 */
package com.qiniu.utils;

public interface IOnProcess {
	void onProcess(long current, long total);
}
