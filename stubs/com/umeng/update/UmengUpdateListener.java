// Stand-in for Umeng's UmengUpdateListener: told how an update check ended (an UpdateStatus).
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
